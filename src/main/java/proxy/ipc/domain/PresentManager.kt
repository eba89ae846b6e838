/*
 * Gives one shared Jobs object. Its execute starts a login through AuthLogin and hands back the
 * result typed as Any.
 */
package proxy.ipc.domain

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import proxy.ipc.domain.auth.AuthLogin

/**
 * Runs the app's jobs: each runs on the io scheduler and answers on the main thread, so its
 * caller may touch views.
 */
class PresentManager private constructor() {

    private val jobs = Jobs()

    fun getJobs(): Jobs = jobs

    class Jobs {
        fun execute(request: AuthLogin.Request): Observable<Any> {
            // subscribeOn starts the login on SchedulerProvider's io scheduler, and observeOn
            // delivers the result or error on the main thread.
            return AuthLogin().run(request)
                .map<Any> { it }
                .subscribeOn(SchedulerProvider.getIoScheduler())
                .observeOn(AndroidSchedulers.mainThread())
        }
    }

    companion object {
        private val INSTANCE = PresentManager()

        @JvmStatic
        fun get(): PresentManager = INSTANCE
    }
}

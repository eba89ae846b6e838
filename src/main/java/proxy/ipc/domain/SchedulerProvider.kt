/*
 * Gives the RxJava io scheduler that jobs subscribe on.
 */
package proxy.ipc.domain

import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers

object SchedulerProvider {

    @JvmStatic
    fun getIoScheduler(): Scheduler = Schedulers.io()
}

/*
 * Supplies the free app's Application subclass: it runs background start-up work when the base
 * class asks for push setup, names HotGuideActivity as the main intent, and builds the app
 * configuration once on first request. initPush subscribes initInBackground on the RxJava io
 * scheduler. That runs ActionRunner.runAll and then emits a single true. Both result handlers are
 * empty, so start-up success or failure changes nothing here.
 */
package world.letsgo.booster.android.application

import android.content.Context
import android.content.Intent

import com.valtavo.logic.core.application.LetsBaseApplication

import app.actions.ActionRunner

import proxy.ipc.config.AppConfig

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.schedulers.Schedulers

import world.letsgo.booster.android.pages.guide.HotGuideActivity

class LetsFreeApplication : LetsBaseApplication() {

    /**
     * Filled only by getSettings; reading this field directly before the first getSettings call
     * throws UninitializedPropertyAccessException.
     */
    lateinit var mLetsAppConfig: AppConfig

    override fun initPush() {
        // An onError handler is passed, even though it is empty, so a failure in runAll ends the
        // stream there instead of reaching RxJava's global error handler as an unhandled error.
        Observable.create(::initInBackground)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(::onBackgroundInitSuccess, ::onBackgroundInitError)
    }

    override fun createMainIntent(context: Context): Intent {
        return Intent(context, HotGuideActivity::class.java)
    }

    fun onBackgroundInitSuccess(result: Boolean?) {
    }

    fun onBackgroundInitError(e: Throwable?) {
    }

    override fun getSettings(): AppConfig {
        // Once-only build: the first call creates the AppConfig, and later calls get the same
        // cached instance, such as the isDebug checks made on every log call in the splash
        // screens.
        if (!::mLetsAppConfig.isInitialized) {
            mLetsAppConfig = AppConfig(
                "world.letsgo.booster.android.free",
                false,
                "api-one.example",
                "203.0.113.1,203.0.113.2,203.0.113.3",
                "api-two.example",
                "203.0.113.4,203.0.113.5,203.0.113.6",
                "api-three.example",
                "203.0.113.7,203.0.113.5,203.0.113.6",
                "{\"list\":[{\"ip\":\"203.0.113.8\",\"country\":\"ch\"},{\"ip\":\"203.0.113.9\",\"country\":\"de\"},{\"ip\":\"203.0.113.10\",\"country\":\"fr\"},{\"ip\":\"203.0.113.11\",\"country\":\"ie\"},{\"ip\":\"203.0.113.12\",\"country\":\"no\"},{\"ip\":\"203.0.113.13\",\"country\":\"sg\"},{\"ip\":\"203.0.113.14\",\"country\":\"th\"},{\"ip\":\"203.0.113.15\",\"country\":\"th\"},{\"ip\":\"203.0.113.16\",\"country\":\"th\"},{\"ip\":\"203.0.113.17\",\"country\":\"th\"},{\"ip\":\"203.0.113.18\",\"country\":\"th\"},{\"ip\":\"203.0.113.19\",\"country\":\"uk\"},{\"ip\":\"203.0.113.20\",\"country\":\"us\"},{\"ip\":\"203.0.113.21\",\"country\":\"vn\"},{\"ip\":\"203.0.113.22\",\"country\":\"vn\"},{\"ip\":\"203.0.113.23\",\"country\":\"vn\"},{\"ip\":\"203.0.113.24\",\"country\":\"vn\"},{\"ip\":\"203.0.113.25\",\"country\":\"vn\"},{\"ip\":\"203.0.113.26\",\"country\":\"vn\"},{\"ip\":\"203.0.113.27\",\"country\":\"vn\"},{\"ip\":\"203.0.113.28\",\"country\":\"vn\"},{\"ip\":\"203.0.113.29\",\"country\":\"vn\"},{\"ip\":\"203.0.113.30\",\"country\":\"vn\"}],\"version\":\"1631773817\"}",
                true, "app28", "ca-app-pub-0000000000000000~0000000000", true, false
            )
        }

        return mLetsAppConfig
    }

    companion object {
        /**
         * 初始化一些组件
         */
        fun initInBackground(e: ObservableEmitter<Boolean>) {
            // Runs before e.onNext(true) and e.onComplete(); an exception thrown here skips both calls.
            ActionRunner.runAll()

            e.onNext(true)
            e.onComplete()
        }
    }
}

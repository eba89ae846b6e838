/*
 * Lets Robolectric tests drive the app and read what it did. resetProcessState belongs before each
 * test: it clears singletons by reflection and sets the stub SDKs' test hooks back to their
 * defaults, so state does not carry between tests. initApp waits through settle for the app's init
 * answer.
 */
package world.letsgo.booster.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.storage.db.LegacyDataStore
import com.appsflyer.AppsFlyerLib
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.valtavo.logic.core.application.LetsBaseApplication
import com.valtavo.logic.core.config.AdsConfig
import com.valtavo.logic.core.proxy.VPNStatus
import falconapi.ApiAgent
import io.intercom.android.sdk.Intercom
import org.greenrobot.eventbus.EventBus
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import proxy.ipc.domain.ads.LetsAdsManager
import proxy.ipc.domain.session.AppSession
import proxy.ipc.model.event.VpnState
import world.letsgo.booster.android.application.LetsFreeApplication
import java.time.Duration

/**
 * Test helpers: the app as Robolectric starts it, the process-wide state put back between
 * tests, and the main looper run until a condition holds.
 */
object TestSupport {

    /**
     * Fails with ClassCastException if the Robolectric config runs another Application class.
     */
    val app: LetsFreeApplication
        get() = RuntimeEnvironment.getApplication() as LetsFreeApplication

    /**
     * Static state lives as long as the test JVM: put it back as a fresh process has it.
     */
    fun resetProcessState() {
        // Fields are found by name, so a rename breaks this only at runtime, with
        // NoSuchFieldException. A null defaultInstance makes the next EventBus.getDefault() build
        // a fresh bus without earlier subscribers.
        val field = EventBus::class.java.getDeclaredField("defaultInstance")
        field.isAccessible = true
        field.set(null, null)
        LetsBaseApplication.isForeground = true
        ApiAgent.reset()
        AppsFlyerLib.getInstance().reset()
        Intercom.client().reset()
        MobileAds.setNoFill(false)
        AdLoader.setServeCustomFormat(false)
        AdLoader.setServeVideo(false)
        FirebaseAnalytics.getInstance(app).clear()
        AdsConfig.instance = AdsConfig.loadDefault()
        val state = AppSession::class.java.getDeclaredField("vpnState")
        state.isAccessible = true
        state.set(AppSession.instance, VpnState(VPNStatus.STOPPED, VPNStatus.STOPPED, 0))
        // The legacy store is a process singleton bound to the previous test's files.
        LegacyDataStore::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        // Clears the maps in place; each field must hold a MutableMap or the cast throws.
        for (name in listOf("cache", "nativeAds")) {
            val ads = LetsAdsManager::class.java.getDeclaredField(name)
            ads.isAccessible = true
            (ads.get(LetsAdsManager.getInstance()) as MutableMap<*, *>).clear()
        }
        // An SDK init that an earlier test left queued on the main looper never ran.
        LetsAdsManager::class.java.getDeclaredField("initObservable").apply { isAccessible = true }
            .set(LetsAdsManager.getInstance(), null)
    }

    /**
     * Runs the main looper, letting background threads work, until the condition holds.
     */
    fun settle(timeoutMillis: Long = 10_000, condition: () -> Boolean = { false }): Boolean {
        // The timeout is on the wall clock with 20 ms polls, so background threads get real time.
        // With the default condition, settle() always idles the full 10 s and returns false.
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        // A last idle and check, so work finished during the final sleep still counts.
        shadowOf(Looper.getMainLooper()).idle()
        return condition()
    }

    /** Advances the main looper's clock, running what falls due. */
    fun advance(millis: Long) {
        // Moves only the paused looper's fake clock; no real time passes for background threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Runs the application's init as the launcher does, and waits for its answer. */
    fun initApp(): Boolean? {
        // Stays null, and is returned as null, if no answer comes within 10 s.
        var result: Boolean? = null
        app.createInitObservable().subscribe { result = it }
        settle { result != null }
        return result
    }

    /**
     * Robolectric removes the intent it returns; null once none is left.
     */
    fun nextStartedIntent(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Walks depth-first in child order; a view that is not VISIBLE drops its whole subtree. A
     * visible TextView "A" beside a GONE group holding "B" gives ["A"]; blank texts are skipped.
     */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)
}

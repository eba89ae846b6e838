/*
 * Keeps one shared session driven by two Runnables on a main-looper Handler. progressTick moves
 * CONNECTING or STOPPING forward, and countdown lowers the time left while CONNECTED. connect and
 * stop start a transition only from the right state, setState posts every change, and showExtendAd
 * adds time when a reward is earned. The connection length comes from CountryManager.
 */
package proxy.ipc.domain.session

import android.os.Handler
import android.os.Looper
import com.valtavo.logic.core.ads.bean.AdsShowStep
import com.valtavo.logic.core.ads.bean.AdsShowTypes
import com.valtavo.logic.core.application.LetsBaseApplication
import com.valtavo.logic.core.proxy.VPNStatus
import io.reactivex.rxjava3.core.Observable
import org.greenrobot.eventbus.EventBus
import proxy.ipc.data.CountryManager
import proxy.ipc.domain.ads.LetsAdsManager
import proxy.ipc.model.event.VpnState
import proxy.ipc.model.event.VpnTimeLeftEvent
import java.util.Locale

/**
 * The connection's state machine, on the main thread: connect goes CONNECTING (progress in steps)
 * then CONNECTED; stop goes STOPPING then STOPPED. Each state is posted as a VpnState. While
 * connected the time left counts down each second, posted as VpnTimeLeftEvent, and the
 * connection stops at zero. No tunnel is opened here.
 */
class AppSession private constructor() {

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Readable from any thread; only setState replaces it.
     */
    @Volatile
    var vpnState: VpnState = VpnState(VPNStatus.STOPPED, VPNStatus.STOPPED, 0)
        private set

    @Volatile
    private var timeLeft = 0L

    /**
     * Each tick adds 25 to the progress every 250 ms. A connect shows 25, 50 and 75, and the
     * fourth tick, about one second after connect, reaches 100 and calls onConnected. A stop
     * reaches STOPPED with progress 0 in the same way.
     */
    private val progressTick = object : Runnable {
        override fun run() {
            val state = vpnState
            val next = state.progress + PROGRESS_STEP
            when (state.status) {
                VPNStatus.CONNECTING -> if (next >= 100) onConnected() else setState(VPNStatus.CONNECTING, next)
                VPNStatus.STOPPING -> if (next >= 100) setState(VPNStatus.STOPPED, 0) else setState(VPNStatus.STOPPING, next)
                else -> return
            }
            // Only a state still in transition schedules the next tick; a tick that finds any
            // other state does nothing.
            if (vpnState.status == VPNStatus.CONNECTING || vpnState.status == VPNStatus.STOPPING) {
                handler.postDelayed(this, STEP_MILLIS)
            }
        }
    }

    private val countdown = object : Runnable {
        override fun run() {
            if (vpnState.status != VPNStatus.CONNECTED) return
            // Time never goes below zero, and reaching zero stops the connection. With 1 second
            // left, the tick posts 0 and calls stop instead of rescheduling.
            timeLeft = (timeLeft - 1).coerceAtLeast(0)
            EventBus.getDefault().post(VpnTimeLeftEvent(timeLeft))
            if (timeLeft == 0L) stop() else handler.postDelayed(this, 1000)
        }
    }

    fun timeLeftSeconds(): Long = timeLeft

    fun hasConnectTimeLimit(): Boolean = CountryManager.instance().remainingSeconds() > 0

    fun connect() {
        // Repeated connects are ignored until the session is STOPPED again.
        if (vpnState.status != VPNStatus.STOPPED) return
        setState(VPNStatus.CONNECTING, 0)
        handler.postDelayed(progressTick, STEP_MILLIS)
    }

    fun stop() {
        if (vpnState.status != VPNStatus.CONNECTED && vpnState.status != VPNStatus.CONNECTING) return
        // Removing both pending Runnables keeps an old connecting tick or countdown from running
        // after the stop begins.
        handler.removeCallbacks(progressTick)
        handler.removeCallbacks(countdown)
        setState(VPNStatus.STOPPING, 0)
        handler.postDelayed(progressTick, STEP_MILLIS)
    }

    /**
     * Shows the LINK_EXTEND reward ad; REWARD_EARNED adds the seconds that one extension grants.
     */
    fun showExtendAd(): Observable<AdsShowStep> {
        return LetsAdsManager.getInstance().showAd(AdsShowTypes.LINK_EXTEND)
            .map { it.second }
            .doOnNext {
                // A reward counts only while connected and adds the configured seconds: 120 left
                // plus 1800 gives 1920, which is posted at once.
                if (it == AdsShowStep.REWARD_EARNED && vpnState.status == VPNStatus.CONNECTED) {
                    timeLeft += CountryManager.instance().remainingSeconds()
                    EventBus.getDefault().post(VpnTimeLeftEvent(timeLeft))
                }
            }
    }

    private fun onConnected() {
        // Each connection starts from the full configured seconds, whatever was left before.
        timeLeft = CountryManager.instance().remainingSeconds()
        // Records the time of the first successful connection once; later connections keep that
        // value.
        if (LetsBaseApplication.MK.decodeLong("first_connected_succeed_tip", 0L) == 0L) {
            LetsBaseApplication.MK.encode("first_connected_succeed_tip", System.currentTimeMillis())
        }
        setState(VPNStatus.CONNECTED, 100)
        EventBus.getDefault().post(VpnTimeLeftEvent(timeLeft))
        handler.postDelayed(countdown, 1000)
    }

    private fun setState(status: VPNStatus, progress: Int) {
        // The old status becomes previousStatus. Progress steps within CONNECTING therefore report
        // CONNECTING as both values, and the step to CONNECTED reports CONNECTING as the previous
        // status.
        vpnState = VpnState(vpnState.status, status, progress)
        EventBus.getDefault().post(vpnState)
    }

    companion object {
        private const val PROGRESS_STEP = 25
        private const val STEP_MILLIS = 250L

        @JvmStatic
        val instance = AppSession()

        /**
         * Seconds as hh:mm:ss, e.g. 3725 gives "01:02:05".
         */
        @JvmStatic
        fun formatTimeLeft(seconds: Long): String {
            // Negative input prints as zero, and hours are not capped: 360000 gives "100:00:00".
            val s = seconds.coerceAtLeast(0)
            return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60)
        }
    }
}

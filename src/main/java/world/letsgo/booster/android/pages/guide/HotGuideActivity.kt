/*
 * Runs the hot-start splash ad and then finishes with RESULT_OK and a result extra of true.
 * onPreCreate and handleNewIntent arm needsInit, and onResume then calls init, which goes straight
 * to showHotAd. The ad's FINISH_SHOW step or an error calls finishWithResult. The position is
 * chosen from VPN state and a stored first-connect value, using the hot variants. needsInit and
 * adShowing are shared by the lifecycle callbacks and the ad handlers.
 */
package world.letsgo.booster.android.pages.guide

import android.content.Intent
import android.os.Bundle

import com.valtavo.logic.core.application.LetsBaseApplication
import com.valtavo.logic.core.proxy.VPNStatus
import com.valtavo.logic.core.ads.bean.AdsShowStep
import com.valtavo.logic.core.ads.bean.AdsShowTypes
import com.valtavo.logic.core.pages.base.BaseSwipeBackActivity

import proxy.ipc.domain.session.AppSession
import proxy.ipc.util.DialogHelper
import com.valtavo.app.base.util.LogRecorder
import lib.shared.app.base.util.ApiLogger
import proxy.ipc.common.rx.DisposableUtil
import proxy.ipc.domain.ads.LetsAdsManager


/**
 * *************************************
 * DESC:    开屏界面
 * *************************************
 */
class HotGuideActivity : BaseSwipeBackActivity() {

    // 当前activity是否可以滑动关闭, true可以滑动关闭;false反之
    override fun isSwipeBackEnabled(): Boolean {
        return false
    }

    // 是否需要执行初始化部分内容
    private var needsInit = false
    // 是否显示广告
    private var adShowing = false

    // 是否自定义默认toolbar
    override fun getShowsToolbar(): Boolean = false
    // toolbar显示的标题
    override fun getTitleResId(): Int? = null


    override fun onPreCreate(savedInstanceState: Bundle?) {
        setSwipeBackEnabled(false)
        DialogHelper.configure(this)

        // Set on each onPreCreate call; unlike the cold splash there is no brought-to-front check
        // here.
        needsInit = true
        adShowing = false
    }

    override fun handleNewIntent(intent: Intent?) {
        super.handleNewIntent(intent)
        needsInit = true
        adShowing = false
    }

    override fun onPause() {
        super.onPause()
        // Only when no ad is showing: during a shown ad, pausing neither re-arms init nor cancels
        // the ad stream, so FINISH_SHOW can still arrive and finish this activity.
        if (!adShowing) {
            needsInit = true
            // An ad request still loading is dropped; onResume starts a new one.
            disposables.clear()
        }
    }

    override fun onResume() {
        super.onResume()
        if (needsInit) {
            // Skipped while an ad is showing; needsInit stays set so a later resume can run init.
            if (!adShowing) {
                needsInit = false
                init() // 初始化
            }
        }
    }

    /**
     * 广告展示完成， 后续数据操作
     */
    fun finishWithResult() {
        // Passes false where the cold splash passes true before it opens home.
        LetsAdsManager.getInstance().startCacheForStart(false)

        val intent = Intent()
        intent.putExtra("result", true)
        // The result is set before finish so the caller receives RESULT_OK with result=true; this
        // path runs whether the ad finished, failed or was skipped.
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * log tag
     */
    fun logHotGuide(s: String) {
        if (LetsBaseApplication.INSTANCE.getSettings().isDebug) {
            ApiLogger.log("HotGuideActivity", "Guide Listener: $s")
        }
    }

    /**
     * 开屏广告
     */
    fun showHotAd() {
        val isLaunchCold = false
        // 是否第一次连接成功
        val isFirstConnect = LetsBaseApplication.MK
            .decodeLong("first_connected_succeed_tip", 0L) != 0L
        // 获取当前状态
        val curState = AppSession.instance.vpnState
        // Same order as the cold splash: connected gives OPEN_HOT_LINKED, a nonzero
        // first_connected_succeed_tip gives OPEN_HOT_UNLINK, and the default 0 gives
        // OPEN_HOT_FIRST.
        val adPosition = if (curState.status == VPNStatus.CONNECTED) {
            AdsShowTypes.OPEN_HOT_LINKED
        } else if (isFirstConnect) {
            AdsShowTypes.OPEN_HOT_UNLINK
        } else {
            AdsShowTypes.OPEN_HOT_FIRST
        }
        // 记录本次类型
        ApiLogger.log(
            "DLetsAdsGuide", "splash windows start[" + (if (isLaunchCold) "Cold" else "Hot") + "]: " +
                    "isColdStart=" + isLaunchCold + " " +
                    "adPosition=" + adPosition + " " +
                    "vpnState.state=" + curState.status
        )
        LogRecorder.log(
            "splash windows start[" + (if (isLaunchCold) "Cold" else "Hot") + "]: " +
                    "isColdStart=" + isLaunchCold + " " +
                    "adPosition=" + adPosition + " " +
                    "vpnState.state=" + curState.status
        )

        // 可以展示广告
        if (LetsAdsManager.getInstance().getAdsConfigDefault().isEnabled(adPosition) && !adShowing) {
            // The enabled state here comes from getAdsConfigDefault().isEnabled, not from
            // isAdPositionEnabled as in the cold splash; a disabled position finishes at once
            // below.
            logHotGuide("$adPosition: Start fetch")

            val showAd = LetsAdsManager.getInstance().showAd(adPosition)
                .subscribe(
                    { onHotAdStepChanged(this@HotGuideActivity, adPosition, it) },
                    { onHotAdShowError(this@HotGuideActivity, adPosition, it) }
                )

            DisposableUtil.bind(showAd, disposables)
        } else {
            adShowing = false
            logHotGuide("$adPosition show failed, no ad set, enter next page")
            finishWithResult()
        }
    }

    private fun onHotAdStepChanged(ctx: HotGuideActivity, adPosition: AdsShowTypes, step: Pair<AdsShowTypes, AdsShowStep>) {
        val adStep = step.second

        when (adStep) {
            AdsShowStep.START_SHOW -> {
                ctx.adShowing = true
                ctx.logHotGuide("$adPosition: fetch success and start show")
            }

            AdsShowStep.FINISH_SHOW -> {
                // Acts only after START_SHOW, so a stray or repeated finish calls finishWithResult
                // at most once per shown ad.
                if (ctx.adShowing) {
                    ctx.adShowing = false
                    ctx.logHotGuide("$adPosition: show finish and enter next page")
                    // 广告展示完成
                    ctx.finishWithResult()
                }
            }

            else -> {
            }
        }
    }

    /**
     * An error finishes with the same OK result as a completed ad.
     */
    private fun onHotAdShowError(ctx: HotGuideActivity, adPosition: AdsShowTypes, e: Throwable) {
        ctx.adShowing = false
        ctx.logHotGuide("$adPosition show failed, enter next page: ${e.message}")
        ctx.finishWithResult()
    }

    /**
     * 初始化逻辑
     */
    fun init() {
        logHotGuide("Hot Open Init")
        // 显示广告
        showHotAd()
    }
}

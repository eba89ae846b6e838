/*
 * Runs the cold-start splash: it waits for application init, signs the user in if needed, shows an
 * opening ad and then opens HomeActivity in a fresh task. onResume calls init when needsInit is
 * set and no ad is up, and init waits on the application's init observable. initLoginFlow then
 * either goes straight to showColdStartAd for a stored login, or records the install, checks the
 * environment and runs AuthLogin. A login failure is kept in pendingError and shown as a retry
 * dialog, while ad steps drive enterHome. needsInit and adShowing are shared by the lifecycle
 * callbacks and the ad handlers.
 */
package world.letsgo.booster.android.pages.guide

import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.valtavo.logic.core.application.LetsBaseApplication
import com.valtavo.logic.core.proxy.VPNStatus
import com.valtavo.logic.core.ads.bean.AdsShowStep
import com.valtavo.logic.core.ads.bean.AdsShowTypes
import com.valtavo.logic.core.exception.APIUpgradeException
import com.valtavo.logic.core.exception.BaseException
import com.valtavo.logic.core.exception.UseCaseException
import com.valtavo.logic.core.pages.base.BaseSwipeBackActivity

import android.app.AlertDialog
import com.valtavo.app.base.util.LogRecorder
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.schedulers.Schedulers
import lib.shared.app.base.util.ApiLogger

import proxy.ipc.analytics.EventParams
import proxy.ipc.analytics.EventReporter
import proxy.ipc.domain.PresentManager
import proxy.ipc.domain.SchedulerProvider
import proxy.ipc.domain.ads.LetsAdsManager
import proxy.ipc.domain.session.AppSession
import proxy.ipc.domain.agent.APIAgentManager
import proxy.ipc.domain.auth.AuthLogin
import proxy.ipc.common.rx.DisposableUtil
import proxy.ipc.launch.LaunchTimer
import proxy.ipc.util.CustomerServiceHelper
import proxy.ipc.util.DeviceChecker
import proxy.ipc.util.DialogHelper

import world.letsgo.booster.android.free.R
import world.letsgo.booster.android.pages.home.HomeActivity



/**
 * *************************************
 * DESC:    冷启动开屏界面
 * *************************************
 */
class GuideActivity : BaseSwipeBackActivity() {

    // 记录创建时间
    private var createTime = 0L

    // 当前activity是否可以滑动关闭, true可以滑动关闭;false反之
    override fun isSwipeBackEnabled(): Boolean {
        return false
    }

    // 是否自定义默认toolbar
    override fun getShowsToolbar(): Boolean = false

    // toolbar显示的标题
    override fun getTitleResId(): Int?  = null

    // 是否需要执行初始化部分内容
    private var needsInit = false
    // 是否正在开屏广告
    private var adShowing = false

    // 登录的错误对象；显示网络提示信息时使用
    private var pendingError: Throwable? = null

    /**
     * Set when the object is constructed, before onCreate sets createTime, so onResume can log
     * both ages; e.g. constructed at 1000 ms and created at 1040 ms makes GuideActivityNewTime 40
     * ms larger than GuideActivityCreateTime.
     */
    private val instanceCreateTime = System.currentTimeMillis()

    /**
     * Body of the environment check, run on an io thread. It reports device info, the dual-app
     * result, an extra DLG_Register_Avater event only for a dual app, and the emulator result,
     * then emits true. An exception thrown here is passed by Observable.create to logEnvCheckError
     * in place of the emit calls.
     */
    private fun reportEnvironment(ctx: GuideActivity, e: ObservableEmitter<Boolean>) {
        // 检测环境
        val isDualApp = DeviceChecker.isDualApp(ctx)
        val isEmulator = DeviceChecker.isEmulator(ctx)
        val message = "App Info: isDualApp=$isDualApp isEmulator=$isEmulator"
        ApiLogger.log("GuideActivity", message)
        LogRecorder.log(message)

        EventParams().let {
            it.put("fileDir", ctx.filesDir.toString())
            it.put("Brand", Build.BRAND)
            it.put("Model", Build.MODEL)
            it.put("SystemV", Build.VERSION.RELEASE)
            it.put("phoneDevice", Build.DEVICE)
            EventReporter.report(it, 3, "UserDeviceInfo")
        }

        // Check_Avater_Request 上报分双开
        EventParams().let {
            it.put("Result", if (isDualApp) "True" else "False")
            EventReporter.report(it, 3, "Check_Avater_Request")
        }

        // 如果是分身应用则上报DLG_Register_Avater
        if (isDualApp) {
            EventParams().let {
                EventReporter.report(it, 3, "DLG_Register_Avater")
            }
        }

        // 检测模拟器
        EventParams().let {
            it.put("Result", if (isEmulator) "True" else "False")
            EventReporter.report(it, 3, "Check_Simulator_Request")
        }

        e.onNext(true)
        e.onComplete()
    }

    /**
     * 检测运行环境
     */
    fun runEnvCheck() {
        // 检测双开、模拟器环境
        Observable.create<Boolean> { reportEnvironment(this, it) }
            .subscribeOn(Schedulers.io())
            .subscribe(::onEnvCheckSuccess, ::logEnvCheckError)
    }

    /**
     * Environment check failures are only logged; the check runs beside the login and never gates
     * it.
     */
    private fun logEnvCheckError(e: Throwable?) {
        LogRecorder.log("checkCurrentEnvAsync error", e)
    }

    private fun onEnvCheckSuccess(result: Boolean?) {
    }

    /**
     * 执行登录
     */
    fun startAuthLogin() {
        logGuide("execAuthLogin start")
        // Runs AuthLogin through the job executor on the io scheduler; success leads to the
        // opening ad and failure to the error dialog, and the subscription is added to this
        // activity's disposables.
        val authLogin = PresentManager.get().getJobs().execute(AuthLogin.Request())
            .subscribeOn(SchedulerProvider.getIoScheduler())
            .subscribe(
                { onAuthLoginSuccess(this@GuideActivity, it as AuthLogin.Result) },
                { onAuthLoginFailure(this@GuideActivity, it) }
            )

        DisposableUtil.bind(authLogin, disposables)
    }

    private fun onAuthLoginSuccess(ctx: GuideActivity, result: AuthLogin.Result) {
        ctx.logGuide("execAuthLogin success")
        ctx.showColdStartAd()
    }

    private fun onAuthLoginFailure(ctx: GuideActivity, throwable: Throwable?) {
        ctx.logGuide("execAuthLogin failed")
        // The error is stored before showLoginError because that method, and a later agent-retry
        // failure, read it from pendingError rather than from a parameter.
        ctx.pendingError = throwable
        ctx.showLoginError()
    }

    /**
     * 初始化判断逻辑
     */
    fun initLoginFlow() {
        // A stored Login_Success flag skips sign-in and the environment check entirely and goes
        // straight to the ad; the default false sends a fresh install down the login path.
        val isLogged = LetsBaseApplication.MK.decodeBool("Login_Success", false)
        logGuide("execInit: hasLoginSuccess=$isLogged")
        if (isLogged) {
            showColdStartAd() // 显示广告
        } else {
            // 存储安装信息并且打点
            if (!LetsBaseApplication.MK.decodeBool("had_trigger_install_event", false)) {
                val time = System.currentTimeMillis()
                LaunchTimer.recordInstallTime(time)
                EventParams().let {
                    it.put("Time", 0L)
                    it.put("Returner", false)
                    EventReporter.report(it, 3, "Installed")
                }
                // Written only after the report call, so an exception before this line leaves the
                // flag false and the install is reported again next time.
                LetsBaseApplication.MK.encode("had_trigger_install_event", true)
            }
            runEnvCheck() // 检测环境
            startAuthLogin() // 检测登录
        }
    }

    /**
     * 初始化逻辑
     */
    fun init() {
        logGuide("Cold Open Init")

        // initLoginFlow runs only after the application's init observable reports; an init error
        // goes on to it as a failed init does.
        LetsBaseApplication.INSTANCE.createInitObservable()
            .subscribe({ onInitReady(this, it) }, ::onInitError)
            .also { DisposableUtil.bind(it, disposables) }
    }

    /**
     * isReady is ignored: true, false or null all go on to initLoginFlow.
     */
    private fun onInitReady(ctx: GuideActivity, isReady: Boolean?) {
        ctx.initLoginFlow()
    }

    private fun onInitError(e: Throwable?) {
        initLoginFlow()
    }

    /**
     * 广告展示完成， 后续数据操作
     */
    fun enterHome() {
        // 开启缓存广告
        LetsAdsManager.getInstance().startCacheForStart(true)

        // Defaults to an empty string, so HomeActivity receives the new_user_reward_tip extra even
        // when no tip was stored.
        val newUserTip: String = LetsBaseApplication.MK
            .decodeString("new_user_first_login_tip", "")

        // 显示首页
        Intent(this, HomeActivity::class.java)
            .apply { putExtra("new_user_reward_tip", newUserTip) }
            .also {
                overridePendingTransition(0, 0) // 取消Activity界面切换过渡效果
                it.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                // NEW_TASK together with CLEAR_TASK clears the current task before HomeActivity
                // starts, which removes this splash screen from the back stack without a finish
                // call.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                // If no activity resolves the intent, or the start throws, nothing else happens
                // and the splash stays on screen.
                if (it.resolveActivity(packageManager) != null) {
                    try {
                        startActivity(it)
                    } catch (e: Exception) {
                        LogRecorder.log("startActivity Unexpected Exception caught: $e")
                    }
                }
            }
    }

    /**
     * 显示登录错误
     */
    fun showLoginError() {
        // A null pendingError shows nothing, and a throwable that is neither APIUpgradeException
        // nor BaseException also shows nothing. APIUpgradeException is tested first, so it takes
        // the upgrade path even if it is also a BaseException. Its dialog opens only when its
        // message is non-empty.
        pendingError?.also {
            if (it is APIUpgradeException) {
                if (!TextUtils.isEmpty(it.message))
                    showUpgradeDialog(it.apiUpgradeInfo)
            } else if (it is BaseException) {
                // Code -15 gets the login-failed dialog, whose retry may re-init the agent first;
                // every other BaseException code gets the register dialog with a plain login
                // retry.
                if (it.code == -15) {
                    AlertDialog.Builder(this, R.style.DialogStyle)
                        .apply {
                            setCancelable(false)
                            setTitle(resources.getString(R.string.dialog_title_login_fail))
                            // Only a null message falls back to the check-environment text; an
                            // empty message is shown as empty, unlike the other dialog's
                            // isNullOrEmpty check.
                            setMessage(it.message ?: resources.getString(R.string.dialog_desc_check_env))
                            setPositiveButton(resources.getString(R.string.dialog_btn_retry)) { dialog, which ->
                                onLoginRetryClick(it, this@GuideActivity, dialog, which)
                            }
                            setNegativeButton(resources.getString(R.string.dialog_btn_pay_cancel), null)
                            create().also {
                                addDialog(it)
                                it.show()
                                // getButton returns the button only after show, so this must
                                // follow it.show(). Replacing the button's listener also drops the
                                // default dismiss, so the dialog stays open while support chat
                                // opens.
                                it.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener { view ->
                                    openSupportChat(this@GuideActivity, view)
                                }
                                DialogHelper.show(this@GuideActivity, it)
                            }
                        }
                } else {
                    AlertDialog.Builder(this, R.style.DialogStyle)
                        .apply {
                            setCancelable(false)
                            setTitle(resources.getString(R.string.dialog_title_regist))
                            setMessage(if (it.message.isNullOrEmpty()) resources.getString(R.string.toast_net_error) else it.message)
                            setNegativeButton(getString(R.string.menu_cs_intercom), null)
                            setPositiveButton(resources.getString(R.string.dialog_btn_retry)) { dialog, which ->
                                onRegistRetryClick(this@GuideActivity, dialog, which)
                            }
                            create().also {
                                addDialog(it)
                                it.show()
                                // Same replacement as in the -15 dialog: the support button opens
                                // chat and leaves the dialog up, and with setCancelable(false)
                                // retry is the only way to close it.
                                it.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener { view ->
                                    openSupportChatFromError(this@GuideActivity, view)
                                }
                                DialogHelper.show(this@GuideActivity, it)
                            }
                        }
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 记录创建时间
        createTime = System.currentTimeMillis()
    }

    /**
     * An intent carrying FLAG_ACTIVITY_BROUGHT_TO_FRONT means the task was only brought forward,
     * so the activity finishes at once and leaves needsInit false, which makes onResume skip init.
     */
    override fun onPreCreate(savedInstanceState: Bundle?) {
        setSwipeBackEnabled(false)

        // 不是从系统的启动入口即图标启动进的
        val broughtToFront = intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0
        if (broughtToFront) {
            finish()
            return
        }

        needsInit = true
        adShowing = false
    }

    /**
     * A new intent re-arms the flow, so the next onResume runs init again.
     */
    override fun handleNewIntent(intent: Intent?) {
        super.handleNewIntent(intent)
        needsInit = true
        adShowing = false
    }

    override fun onPause() {
        super.onPause()
        // While an ad is showing, pausing does not re-arm init, so coming back from the ad does
        // not restart login or request another ad; otherwise the next resume runs the whole flow
        // again. Unlike HotGuideActivity, pending subscriptions are not cleared here.
        if (!adShowing) {
            needsInit = true
        }
    }

    override fun onResume() {
        super.onResume()

        val currentTimeMillis = System.currentTimeMillis()
        val guideCreateAge = currentTimeMillis - createTime
        val guideNewAge = currentTimeMillis - instanceCreateTime
        val appNewAge = currentTimeMillis - LetsBaseApplication.INSTANCE.startTime
        val appAttachAge = currentTimeMillis - LetsBaseApplication.INSTANCE.attachTime
        val appCreateAge = currentTimeMillis - LetsBaseApplication.INSTANCE.createTime
        ApiLogger.log(
            "GuideActivity", "GuideActivity onResume" +
                    " GuideActivityCreateTime=" + guideCreateAge +
                    " GuideActivityNewTime=" + guideNewAge +
                    " AppNewTime=" + appNewAge +
                    "  AppAttachTime=" + appAttachAge +
                    " AppCreateTime=" + appCreateAge
        )

        // Both checks matter. If an ad starts after a pause has re-armed needsInit, the resume
        // skips init and keeps needsInit true for a later resume. Clearing needsInit before init
        // stops a second resume from starting the flow twice.
        if (needsInit) {
            if (!adShowing) {
                needsInit = false
                init() // 初始化
            }
        }
    }

    /**
     * log tag
     */
    fun logGuide(s: String) {
        if (LetsBaseApplication.INSTANCE.getSettings().isDebug) {
            ApiLogger.log("GuideActivity", "Guide Listener: $s")
        }
    }

    /**
     * 开屏广告
     */
    fun showColdStartAd() {
        // Fixed to true here; it only picks the Cold label and value in the two log lines below.
        val isLaunchCold = true

        // 是否第一次连接成功
        val isFirstConnect = LetsBaseApplication.MK
            .decodeLong("first_connected_succeed_tip", 0L) != 0L

        // 获取当前状态
        val curState = AppSession.instance.vpnState

        // Position choice, in order: a connected VPN gives OPEN_COLD_LINKED; otherwise a nonzero
        // stored first_connected_succeed_tip value gives OPEN_COLD_UNLINK; otherwise, with the
        // default 0, OPEN_COLD_FIRST.
        val adPosition = if (curState.status == VPNStatus.CONNECTED) {
            AdsShowTypes.OPEN_COLD_LINKED
        } else if (isFirstConnect) {
            AdsShowTypes.OPEN_COLD_UNLINK
        } else {
            AdsShowTypes.OPEN_COLD_FIRST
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
        if (LetsAdsManager.getInstance().isAdPositionEnabled(adPosition) && !adShowing) {
            // Reached only when the position is enabled and no ad is already showing; from here
            // the ad stream's steps and errors drive the move to home.
            logGuide("$adPosition: Start fetch")

            val showAd = LetsAdsManager.getInstance().showAd(adPosition)
                .subscribe(
                    { onAdStepChanged(this@GuideActivity, adPosition, it) },
                    { onAdShowError(this@GuideActivity, adPosition, it) }
                )

            DisposableUtil.bind(showAd, disposables)
        } else {
            adShowing = false
            logGuide("$adPosition show failed, no ad set, enter next page")
            enterHome()
        }
    }

    private fun onAdStepChanged(ctx: GuideActivity, adPosition: AdsShowTypes, step: Pair<AdsShowTypes, AdsShowStep>) {
        val adStep = step.second

        when (adStep) {
            AdsShowStep.START_SHOW -> {
                ctx.adShowing = true
                ctx.logGuide("$adPosition: fetch success and start show")
            }

            // FINISH_SHOW acts only after a START_SHOW has set adShowing, so a finish without a
            // start, or a repeated finish, does not open home twice.
            AdsShowStep.FINISH_SHOW -> {
                if (ctx.adShowing) {
                    ctx.adShowing = false
                    ctx.logGuide("$adPosition: show finish and enter next page")
                    // 广告展示完成
                    ctx.enterHome()
                }
            }

            else -> {
            }
        }
    }

    /**
     * Any ad error clears adShowing and still opens home, so a failed ad does not leave the user
     * waiting on the splash.
     */
    private fun onAdShowError(ctx: GuideActivity, adPosition: AdsShowTypes, e: Throwable) {
        ctx.adShowing = false
        ctx.logGuide("$adPosition show failed, enter next page: ${e.message}")
        ctx.enterHome()
    }

    // 打开客服
    private fun openSupportChat(ctx: GuideActivity, view: View) {
        CustomerServiceHelper.openChat(ctx)
    }
    // 打开登录错误客服
    private fun openSupportChatFromError(ctx: GuideActivity, view: View) {
        CustomerServiceHelper.openChat(ctx)
    }

    private fun onLoginRetryClick(
        throwable: Throwable,
        ctx: GuideActivity,
        dialog: DialogInterface?,
        which: Int
    ) {
        // The dialog is dismissed before retrying, so a new failure shows a fresh dialog rather
        // than one stacked on this one.
        dialog?.dismiss()
        // Retryable use-case errors re-init the agent first; login is retried only if that
        // succeeds, and an agent error shows the login error again.
        if (throwable is UseCaseException && throwable.retryable) {
            APIAgentManager.getInstance().initAgent()
                .subscribe({ onRetryAgentSuccess(ctx, it) }, { onRetryAgentError(ctx, it) })
                .also { DisposableUtil.bind(it, ctx.disposables) }
        } else {
            ctx.startAuthLogin()
        }
    }

    private fun onRetryAgentSuccess(ctx: GuideActivity, isReady: Boolean?) {
        ctx.startAuthLogin()
    }

    /**
     * pendingError is unchanged, so the same dialog for the same error appears again.
     */
    private fun onRetryAgentError(ctx: GuideActivity, e: Throwable?) {
        ctx.showLoginError()
    }

    private fun onRegistRetryClick(
        ctx: GuideActivity,
        dialog: DialogInterface?,
        which: Int
    ) {
        // Unlike the -15 retry, this never re-inits the agent before logging in again.
        dialog?.dismiss()
        ctx.startAuthLogin()
    }
}

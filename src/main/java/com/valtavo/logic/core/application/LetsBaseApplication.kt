/*
 * Base Application shared by the app's processes. attachBaseContext installs crash filtering and
 * onCreate installs activity tracking, while the heavy setup runs through createInitObservable
 * into emitInit. emitInit opens the encrypted multi-process MMKV store MK, works out whether this
 * is the main, :pushcore or :proxy process, then calls initSdks (which calls initServices) and the
 * subclass initPush. Subscribers that arrive while initialization is running wait in
 * pendingCallbacks and are answered when it ends. MK and the process flags must be set by emitInit
 * before initSdks, getGid or setGid run. gid and rid are cached in memory and persisted in MK, and
 * EventBus AppEvents trigger user-ID reporting, Intercom updates and config refreshes.
 */
package com.valtavo.logic.core.application

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.app.AlertDialog
import androidx.multidex.MultiDex
import com.appsflyer.AppsFlyerLib
import com.google.android.gms.tasks.Task
import com.google.common.base.Strings
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import com.tencent.mmkv.MMKV
import com.valtavo.app.base.R
import com.valtavo.app.base.analytics.UserProperties
import com.valtavo.app.base.data.AccountManager
import com.valtavo.app.base.data.ApiClient
import com.valtavo.app.base.data.account.AccountRepository
import com.valtavo.app.base.data.api.UserInfoApi
import com.valtavo.app.base.data.config.ConfigManager
import app.storage.db.LegacyDataStore
import com.valtavo.app.base.model.event.AppBackgroundEvent
import com.valtavo.app.base.model.event.AppEvent
import com.valtavo.app.base.model.event.AppEventType
import com.valtavo.app.base.security.SecureStorage
import com.valtavo.app.base.util.AdvertisingIdHelper
import com.valtavo.app.base.util.AppStartup
import com.valtavo.app.base.util.CryptKeyProvider
import com.valtavo.app.base.util.DeviceInfo
import com.valtavo.app.base.util.LogRecorder
import com.valtavo.app.base.util.LogUtil
import com.valtavo.app.base.util.ProcessUtil
import com.valtavo.app.base.util.UserIdHelper
import com.valtavo.app.base.util.report.ReportManager
import com.valtavo.logic.core.pages.base.BaseSwipeBackActivity
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import io.intercom.android.sdk.identity.Registration
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.Schedulers
import proxy.ipc.config.AppConfig
import proxy.ipc.domain.ads.LetsAdsManager
import proxy.ipc.domain.agent.APIAgentManager
import proxy.ipc.util.DialogHelper
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class LetsBaseApplication : Application() {

    /**
     * Set to true once emitInit finishes, on both the success and the exception path. It lets
     * later subscribers get an immediate answer, and the drain under pendingCallbacks reads it.
     */
    private var initialized = false

    /**
     * compareAndSet on this flag lets only the first emitInit caller run initialization. Every
     * other caller takes the waiting path.
     */
    private val initStarted = AtomicBoolean(false)

    /**
     * Used only by initServices in a pushcore process to post a tick 2000 ms later on the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Captured when the instance is constructed, so it is earlier than both attachTime and
     * createTime.
     */
    val startTime = System.currentTimeMillis()

    /**
     * Emitters waiting for initialization to finish. Adding and draining both happen under this
     * list's own lock, so an emitter is either drained or sees initialized == true, and none is
     * left unanswered.
     */
    private val pendingCallbacks: MutableList<ObservableEmitter<Boolean>> =
        Collections.synchronizedList(ArrayList())

    /**
     * Foreground state is derived from a count of started-but-not-stopped activities, not from
     * resume and pause.
     */
    private var lifecycleCallbacks =
        object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                LogUtil.d(
                    "LetsBaseApplication",
                    ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> Guide Listener activity[$activity] onActivityCreated mActivityState=$activityCount"
                )
                onActivityCreatedHook(activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                LogUtil.d(
                    "LetsBaseApplication",
                    ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> Guide Listener activity[$activity] onActivityDestroyed mActivityState=$activityCount"
                )
            }

            override fun onActivityPaused(activity: Activity) {
                LogUtil.d(
                    "LetsBaseApplication",
                    ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> Guide Listener activity[$activity] onActivityPaused mActivityState=$activityCount"
                )
            }

            override fun onActivityResumed(activity: Activity) {
                LogUtil.d(
                    "LetsBaseApplication",
                    ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> Guide Listener activity[$activity] onActivityResumed mActivityState=$activityCount"
                )
                // Resumed activities become the current one, which activityRef hands out to
                // emitApiMonitorResult for showing dialogs.
                setCurrentActivity(activity)
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                LogUtil.d(
                    "LetsBaseApplication",
                    ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> Guide Listener activity[$activity] onActivitySaveInstanceState mActivityState=$activityCount"
                )
            }

            override fun onActivityStarted(activity: Activity) {
                // Going from background to any started activity flips isForeground back to true.
                // The count is updated before the log so the log shows the new value.
                setActivityCount(activityCount + 1)
                LogUtil.d(
                    "LetsBaseApplication",
                    ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> Guide Listener activity[$activity] onActivityStarted mActivityState=$activityCount"
                )

                if (!isForeground) {
                    LogUtil.d("LetsBaseApplication", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> foreground")
                    LogRecorder.log(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> foreground")
                    isForeground = true
                }
            }

            override fun onActivityStopped(activity: Activity) {
                setActivityCount(activityCount - 1)
                LogUtil.d(
                    "LetsBaseApplication",
                    ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> Guide Listener activity[$activity] onActivityStopped mActivityState=$activityCount"
                )
                // The check uses <= 0 rather than == 0, so a count pushed below zero still reads
                // as background. During a switch from A to B, B starts (count 2) before A stops
                // (count 1), so no background event is posted.
                if (activityCount <= 0) {
                    isForeground = false
                    setCurrentActivity(null)
                    LogUtil.d("LetsBaseApplication", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> background")
                    LogRecorder.log(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> background")
                    // Each transition to background posts a fresh AppBackgroundEvent to EventBus
                    // subscribers.
                    EventBus.getDefault().post(AppBackgroundEvent())
                }
            }
        }

    /**
     * This is a strong reference, and it is cleared when the app goes to background. Callers get
     * it wrapped through activityRef.
     */
    private var currentActivity: Activity? = null

    /**
     * null means "not yet loaded from MK". getGid uses this to read storage only once.
     */
    private var gidCache: Long? = null

    /**
     * Starts at 0 and holds the real value only after getGid has loaded it or setGid has written
     * it.
     */
    private var gid: Long = 0L

    private var ridCache: Long? = null

    private var rid: Long = 0L

    var attachTime: Long = 0L
        private set

    var createTime: Long = 0L
        private set

    var isPushProcess: Boolean = false

    /**
     * False until emitInit sets it. initSdks and initServices therefore skip all main-process work
     * if they are called before emitInit.
     */
    var mainProcess: Boolean = false
        private set

    var proxyProcess: Boolean = false

    abstract fun getSettings(): AppConfig

    abstract fun initPush()

    abstract fun createMainIntent(context: Context): Intent

    fun onActivityCreatedHook(activity: Activity) {
    }

    fun isInitialized(): Boolean {
        return initialized
    }

    /**
     * Runs reportUserIds on an IO thread with a fresh Observable per call, so repeated account
     * events each send their own report.
     */
    fun scheduleUserIdReport() {
        Observable
            .create<Boolean> {
                reportUserIds(this, it)
            }
            .subscribeOn(Schedulers.io())
            .subscribe({ b -> onGidSaveSuccess(b) }, { e -> onGidSaveError(e) })
    }

    /**
     * The early return compares against the in-memory field, not MK. The value is written to MK
     * first, then to the field and the cache, so a later getGid does not read storage again.
     */
    fun setGid(gid: Long) {
        if (this.gid == gid) {
            return
        }

        MK.encode("gid", gid)
        this.gid = gid
        gidCache = gid
    }

    private var activityCount: Int = 0

    fun getActivityCount(): Int {
        return activityCount
    }

    fun setActivityCount(i: Int) {
        this.activityCount = i
    }

    /**
     * Called with null from onActivityStopped when the count reaches zero.
     */
    fun setCurrentActivity(activity: Activity?) {
        currentActivity = activity
    }

    /**
     * Same rules as setGid, stored under the "rid" key.
     */
    fun setRid(rid: Long) {
        if (this.rid == rid) {
            return
        }

        MK.encode("rid", rid)
        this.rid = rid
        ridCache = rid
    }

    /**
     * Runs only when Intercom is both available and enabled for the account. It fetches user info,
     * registers the user on an IO thread, and only logs errors.
     */
    fun updateIntercomUser() {
        if (AccountManager.getInstance().isIntercomAvailable() && AccountManager.getInstance().isIntercomEnabled()) {
            ApiClient.getInstance()
                .getUserApi()
                .getUserInfo(UserInfoApi.Request(false))
                .observeOn(Schedulers.io())
                .subscribe(
                    {
                        registerIntercomUser(this@LetsBaseApplication, it)
                    },
                    {
                        onIntercomRegisterError(it)
                    }
                )
        }
    }

    /**
     * emitInit runs on an IO thread and its Boolean result arrives on the main thread. Each
     * subscription runs emitInit again, but after the first one it takes the queued or immediate
     * path instead of initializing twice.
     */
    fun createInitObservable(): Observable<Boolean> {
        return Observable
            .create<Boolean> {
                emitInit(this, it)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { disposable -> onInitSubscribe(disposable) }
            .doOnNext { b -> onInitSuccess(b) }
            .doOnError { e -> onInitError(e) }
    }

    /**
     * INSTANCE is set here so companion code can reach the Application before onCreate. MultiDex
     * is installed before any other app class is touched.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        attachTime = System.currentTimeMillis()

        MultiDex.install(this)
        INSTANCE = this

        AppStartup.init()

        // The previous default handler is captured before being replaced, so
        // handleUncaughtException can forward the crashes it does not filter out.
        val defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            handleUncaughtException(
                defaultUncaughtExceptionHandler,
                t,
                e
            )
        }
    }

    /**
     * Expects emitInit to have already set MK and the process flags. With mainProcess still false,
     * the migration, config fetch, AppsFlyer and service setup are all skipped.
     */
    fun initSdks() {

        if (this.mainProcess) {

            // The legacy migration runs whenever the flag in MK is not true.
            if (!MK.decodeBool("APP_DATA_HAS_MOVED_TO_MMKV", false)) {
                LegacyDataStore.initialize()
                LegacyDataStore.instance.migrateToMmkv()
            }

            ConfigManager.getInstance().fetchConfig().subscribe({ b -> onAppDataSuccess(b) }, { it -> onAppDataError(it) })
        }

        // get install referrer data
        if (this.mainProcess && !MK.decodeBool("IS_HAS_UPLOAD_INSTALL_REFERRER_DATA", false)) {
            // AppsFlyer is started only in the main process, and only until ConversionListener has
            // written the handled flag.
            val conversionListener = ConversionListener()
            // With this setting AppsFlyer holds back launch reporting until a customer user ID is
            // supplied.
            AppsFlyerLib.getInstance().waitForCustomerUserId(true)
            AppsFlyerLib.getInstance()
                .init(getString(R.string.appsflyer_develop_key), conversionListener, this)
            AppsFlyerLib.getInstance().start(this)
        }

        // Firebase, installation ID logging, the user-ID report and the User_Source property are
        // set up in every process except :pushcore.
        if (!this.isPushProcess) {

            FirebaseApp.initializeApp(this)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
            }

            FirebaseInstallations.getInstance().id.addOnCompleteListener { task -> onInAppMessagingStarted(task) }

            scheduleUserIdReport()

            UserProperties.setProperty("User_Source", "free")
        }
        LogRecorder.init()

        ReportManager.start()

        // Runs in every process; initServices branches on mainProcess itself.
        initServices()

        // From Android P, each process that uses WebView needs its own data directory. Processes
        // whose name differs from the package name get a suffix from their process name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val packageName = getPackageName()
            val processName = Application.getProcessName()
            if (packageName != processName) {
                val processPrefix = ProcessUtil.getProcessName()
                if (processPrefix != null) {
                    WebView.setDataDirectorySuffix(processPrefix)
                }
            }
        }
    }

    val appId: String?
        get() = getSettings().getAppId()

    /**
     * Returns a new WeakReference on each call, so holders do not keep the activity alive.
     */
    val activityRef: WeakReference<Activity?>
        get() = WeakReference(currentActivity)

    /**
     * Loads lazily on the first call. For example, with 42 stored under "gid", the first call
     * fills the cache and returns 42, and later calls skip MK.
     */
    fun getGid(): Long {
        if (gidCache == null) {
            gidCache = MK.decodeLong("gid", 0L)
            gid = gidCache ?: 0L
        }

        return gid
    }

    /**
     * INSTANCE is assigned again here, matching attachBaseContext.
     */
    override fun onCreate() {
        super.onCreate()
        this.createTime = System.currentTimeMillis()

        INSTANCE = this

        // A global RxJava error handler keeps errors that cannot be delivered from crashing the
        // process; they are only printed.
        RxJavaPlugins.setErrorHandler { throwable -> logThrowable(throwable) }

        registerActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    /**
     * Only the main process registers with EventBus (in initServices), so only it receives these
     * events, on a background thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(it: AppEvent) {
        when (it.getType()) {
            AppEventType.ON_ACCOUNT_GID_RID_CHANGED -> {
                scheduleUserIdReport()
                updateIntercomUser()
                // ConfigManager receives the ids as decimal strings. For example, gid 42 and rid 7
                // become "42" and "7".
                ConfigManager.getInstance().updateUserIds(getGid().toString(), getRid().toString())
            }

            AppEventType.ON_APP_USER_COUNTRY_CHANGED -> {
                updateIntercomUser()
            }

            AppEventType.ON_ACCOUNT_CHANGED -> {
                updateIntercomUser()
            }

            // Subscribed on the main thread because emitApiMonitorResult may build and show a
            // dialog.
            AppEventType.ON_API_MONITOR_INFO_RESULT_NULL -> {
                Observable
                    .create<Boolean> { emitter ->
                        emitApiMonitorResult(this, it, emitter)
                    }
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe({ b -> onApiMonitorSuccess(b) }, { e -> onApiMonitorError(e) })
            }

            else -> {}
        }
    }

    fun initServices() {
        if (this.mainProcess) {

            // Stays empty when the package lookup fails, and the log line still prints.
            var versionName: String? = ""


            try {
                versionName = packageManager.getPackageInfo(packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                // the version name stays empty
            }

            val admobApplicationId = getSettings().getAdmobApplicationId()
            LogRecorder.log(
                "App Info: versionName=$versionName admobApplicationId=$admobApplicationId appPid=" + android.os.Process.myPid() + " Uid=" + android.os.Process.myUid()
            )

            // EventBus throws if the same subscriber registers twice, so this relies on emitInit
            // running initialization only once per process.
            EventBus.getDefault().register(this)

            if (AccountManager.getInstance().isIntercomAvailable() && AccountManager.getInstance().isIntercomEnabled()) {
                Intercom.initialize(
                    this,
                    getString(R.string.intercom_api_key),
                    getString(R.string.intercom_app_id)
                )
            }

            // Account, API agent, push token, ads and advertising ID setup all start independently
            // here. No step waits for another.
            AccountManager.getInstance().init().subscribe({ b -> onNetworkSuccess(b) }, { e -> onNetworkError(e) })

            APIAgentManager.getInstance().initAgent().subscribe({ b -> onApiAgentInit(b) }, { e -> onApiAgentError(e) })
            // Push settings are read through INSTANCE rather than this, which needs INSTANCE to
            // have been assigned in attachBaseContext or onCreate.
            if (INSTANCE.getSettings().isPushEnabled()) {
                FirebaseMessaging.getInstance().token.addOnCompleteListener { it -> onFcmTokenReceived(it) }
            }
            LetsAdsManager.getInstance().preloadAds()

            LetsAdsManager.getInstance().initAds().subscribe(
                { status -> onAdsInitialized(status) },
                { throwable -> onAdsInitError(throwable) }
            )

            AdvertisingIdHelper.getGoogleAdIdAsync().subscribe(
                { id -> onAdIdLoaded(id) },
                { throwable -> onAdIdError(throwable) }
            )

            AccountRepository.getInstance().init()
        } else {
            val currentProcessName: String = ProcessUtil.getProcessName() ?: ""
            // Any process whose name contains "pushcore" counts as a pushcore process. A missing
            // name becomes "" and never matches.
            val isPushCoreProcess = currentProcessName.contains("pushcore")

            if (isPushCoreProcess) {
                // isForeground starts true in each process and changes only through this process's
                // activity callbacks. The tick is therefore posted only after an activity here has
                // stopped with the count at zero or below.
                if (isForeground) {
                    return
                }

                mainHandler.postDelayed(
                    object : Runnable {
                        override fun run() {
                            onTimerTick()
                        }
                    },
                    2000
                )
            }
        }
    }

    fun isMainProcess(): Boolean {
        return mainProcess
    }

    fun isProxyProcess(): Boolean {
        return proxyProcess
    }

    /**
     * Lazy load from MK under "rid", with the same caching rules as getGid.
     */
    fun getRid(): Long {
        if (ridCache == null) {
            ridCache = MK.decodeLong("rid", 0L)
            rid = ridCache ?: 0L
        }

        return rid
    }

    companion object {

        /**
         * Assigned in attachBaseContext. Companion methods reach the Application through it.
         */
        lateinit var INSTANCE: LetsBaseApplication

        /**
         * Assigned only inside emitInit. Any read before that throws
         * UninitializedPropertyAccessException.
         */
        lateinit var MK: MMKV

        /**
         * Per-process static that the lifecycle callbacks update. Its default of true means a
         * fresh process counts as foreground until an activity stops.
         */
        @JvmStatic
        var isForeground: Boolean = true

        /**
         * A SecurityException on any thread is swallowed. A TimeoutException on the
         * FinalizerWatchdogDaemon thread is not forwarded either. Every other crash goes to the
         * previous handler if one existed. For example, an IllegalStateException on the main
         * thread is forwarded.
         */
        @JvmStatic
        private fun handleUncaughtException(
            systemHandler: Thread.UncaughtExceptionHandler?,
            t: Thread,
            e: Throwable,
        ) {
            val uncheckedException = !(t.name == "FinalizerWatchdogDaemon" && e is TimeoutException)
            if (e is SecurityException) {
                return
            }
            if (uncheckedException && systemHandler != null) {
                systemHandler.uncaughtException(t, e)
            }
        }

        @JvmStatic
        private fun onTimerTick() {
        }

        @JvmStatic
        fun logThrowable(throwable: Throwable) {
            throwable.printStackTrace()
        }

        @JvmStatic
        fun emitInit(application: LetsBaseApplication, observer: ObservableEmitter<Boolean>) {
            if (application.initialized) {
                observer.onNext(true)
                observer.onComplete()
                return
            }
            if (application.initStarted.compareAndSet(false, true)) {

                // The initiating emitter is queued too, so it is answered by the same drain loop
                // as the waiters.
                application.pendingCallbacks.add(observer)

                run {
                    // When no key is stored under "MKCryptKey", the store opens without a key, and
                    // only the main process re-keys it with CryptKeyProvider's key. Otherwise it
                    // opens with that key. Both paths use MULTI_PROCESS_MODE, so every process
                    // shares the "lets" store.
                    MMKV.initialize(application)
                    val hasMkCryptKey =
                        SecureStorage.getString(application, "MKCryptKey", null) != null
                    if (!hasMkCryptKey) {
                        val kv =
                            MMKV.mmkvWithID(
                                "lets",
                                MMKV.MULTI_PROCESS_MODE
                            )!!
                        MK = kv
                        // The process flags are not set yet, so the main process is asked for
                        // here.
                        if (ProcessUtil.isProcess(android.os.Process.myPid(), application.packageName)) {
                            MK.reKey(CryptKeyProvider.getKey())
                        }
                    } else {
                        val kv =
                            MMKV.mmkvWithID(
                                "lets",
                                MMKV.MULTI_PROCESS_MODE,
                                CryptKeyProvider.getKey()
                            )!!
                        MK = kv
                    }
                }

                // Each flag compares this pid's process name with the package name, or the package
                // name plus a suffix. At most one of the three can be true.
                application.isPushProcess = ProcessUtil.isProcess(
                    android.os.Process.myPid(),
                    application.getPackageName() + ":pushcore"
                )
                application.mainProcess =
                    ProcessUtil.isProcess(android.os.Process.myPid(), application.packageName)
                application.proxyProcess = ProcessUtil.isProcess(
                    android.os.Process.myPid(),
                    application.getPackageName() + ":proxy"
                )

                LogUtil.d(
                    "LetsBaseApplication",
                    "LetsBaseApplication processInfo: mIsJPUSHProcess = " + application.isPushProcess + "; mIsMainProcess = " + application.isMainProcess()
                )

                try {
                    application.initSdks()
                    if (application.isMainProcess()) {
                        application.initPush()
                    }

                    // initialized is set before the drain takes the lock. A concurrent caller
                    // either sees false and gets added before the drain, or sees true and answers
                    // itself.
                    application.initialized = true
                    EventBus.getDefault().post(AppEvent(AppEventType.ON_APP_INIT_SUCCESS, ""))

                    synchronized(application.pendingCallbacks) {
                        val iterator = application.pendingCallbacks.iterator()

                        while (iterator.hasNext()) {
                            val callback = iterator.next()
                            callback.onNext(true)
                            callback.onComplete()
                        }

                        application.pendingCallbacks.clear()
                    }
                } catch (e: Exception) {
                    // When initialization throws, queued emitters get false instead of true, but
                    // each one is still answered exactly once and the list is cleared.
                    application.initialized = true

                    synchronized(application.pendingCallbacks) {
                        val iterator = application.pendingCallbacks.iterator()

                        while (iterator.hasNext()) {
                            val callback = iterator.next()
                            callback.onNext(false)
                            callback.onComplete()
                        }

                        application.pendingCallbacks.clear()
                    }
                }
            } else {
                // Answered by the drain loop of the thread that is running initialization, or
                // here if that loop has already run.
                synchronized(application.pendingCallbacks) {
                    if (!application.initialized) {
                        application.pendingCallbacks.add(observer)
                        return
                    }
                }
                observer.onNext(true)
                observer.onComplete()
            }
        }

        @JvmStatic
        fun onAppDataSuccess(b: Boolean) {

        }

        @JvmStatic
        fun onAppDataError(it: Throwable) {

        }

        @JvmStatic
        fun onAdsInitialized(status: InitializationStatus) {

        }

        @JvmStatic
        fun onAdsInitError(e: Throwable) {

        }

        @JvmStatic
        fun onInitSuccess(b: Boolean?) {

        }

        @JvmStatic
        fun onInitError(e: Throwable) {

        }

        @JvmStatic
        fun onInitSubscribe(disposable: Disposable) {
        }

        /**
         * Builds Intercom attributes from device and account data and registers the user under the
         * gid as a decimal string. For example, gid 42 registers user "42", and a locale of en_US
         * gives Language "en-US".
         */
        @JvmStatic
        fun registerIntercomUser(application: LetsBaseApplication, b: UserInfoApi.Response) {
            val builder = UserAttributes.Builder()
            builder.withCustomAttribute("OS", "Android")
            builder.withCustomAttribute("Brand", DeviceInfo.getBrand())
            builder.withCustomAttribute(
                "Client Version",
                application.packageManager.getPackageInfo(application.packageName, 0).versionName
            )
            builder.withCustomAttribute("Country", DeviceInfo.getCountry())
            builder.withCustomAttribute("Language", DeviceInfo.getLocale().language + "-" + DeviceInfo.getLocale().country)
            builder.withCustomAttribute("Expire AT", b.getData().getExpireAt())
            builder.withCustomAttribute("Package Name", "free")

            val attributes = builder.build()
            val registration = Registration.create().withUserId(application.getGid().toString())
                .withUserAttributes(attributes)
            Intercom.client().registerIdentifiedUser(registration)
            LogRecorder.log("intercom registerID success")
        }

        @JvmStatic
        fun onIntercomRegisterError(e: Throwable) {
            LogRecorder.log("intercom registerID error: " + e.message)
        }

        /**
         * Logs the Firebase installation ID on success, or the task's exception on failure.
         */
        @JvmStatic
        fun onInAppMessagingStarted(task: Task<String>) {
            val logS: String?
            if (task.isSuccessful) {
                logS = "Success Starting InAppMessaging runtime with Installation ID: ${task.result}"
                LogRecorder.log(logS)
                LogUtil.d(
                    "LetsBaseApplication",
                    logS
                )
            } else {
                LogRecorder.log("Failed to Starting InAppMessaging runtime with Installation ID", task.exception)
                LogUtil.e(
                    "LetsBaseApplication",
                    "Failed to Starting InAppMessaging runtime with Installation ID",
                    task.exception
                )
            }
        }

        /**
         * The token is written to MK and logged only when it differs from the stored one. An
         * unchanged token produces no log.
         */
        @JvmStatic
        fun onFcmTokenReceived(it: Task<String>) {
            val logS: String?
            if (it.isSuccessful) {
                val fcmToken = MK.decodeString("userFcmToken")
                if (fcmToken != it.result) {
                    MK.encode("userFcmToken", it.result)
                    logS = "Success Starting FirebaseMessaging runtime with token: ${it.result}"
                    LogRecorder.log(logS)
                    LogUtil.d(
                        "LetsBaseApplication",
                        logS
                    )
                }
            } else {
                LogRecorder.log("Failed Starting FirebaseMessaging runtime with token", it.exception)
                LogUtil.e(
                    "LetsBaseApplication",
                    "Failed Starting FirebaseMessaging runtime with token",
                    it.exception
                )
            }
        }

        @JvmStatic
        fun onApiAgentInit(b: Boolean?) {
            LogRecorder.log("apiAgent init success")
        }

        @JvmStatic
        fun onApiAgentError(e: Throwable) {
            LogRecorder.log("apiAgent init error: $e")
        }

        /**
         * ADID is set only for a non-null, non-empty id. The !! is reached only after that check.
         */
        @JvmStatic
        fun onAdIdLoaded(id: String?) {
            LogRecorder.log("AdvertisingIdClient.getGoogleAdIdAsync Success id = $id")
            LogUtil.d(
                "xxxxxxxxxxx",
                "xxxxxxx DLetsAds AdvertisingIdClient.getGoogleAdIdAsync Success id = $id"
            )

            if (!Strings.isNullOrEmpty(id)) {
                UserProperties.setProperty("ADID", id!!)
            }
        }

        @JvmStatic
        fun onAdIdError(e: Throwable) {
            LogRecorder.log("DLetsAds AdvertisingIdClient.getGoogleAdIdAsync Error", e)
        }

        @JvmStatic
        fun onNetworkSuccess(b: Boolean?) {

        }

        @JvmStatic
        fun onNetworkError(e: Throwable) {

        }

        @JvmStatic
        fun onApiMonitorSuccess(b: Boolean) {

        }

        @JvmStatic
        fun onApiMonitorError(e: Throwable) {

        }

        /**
         * A dialog is shown only when API monitoring is enabled and the current activity is a live
         * BaseSwipeBackActivity. The emitter always completes with true, whether or not a dialog
         * was shown.
         */
        @JvmStatic
        fun emitApiMonitorResult(application: LetsBaseApplication, event: AppEvent, emitter: ObservableEmitter<Boolean>) {
            if (INSTANCE.getSettings().isApiMonitorEnabled()) {
                val activity = application.activityRef.get()

                if (activity is BaseSwipeBackActivity) {
                    if (activity.isAlive()) {
                        val builder = AlertDialog.Builder(activity, R.style.DialogStyle)
                        builder.setCancelable(false)
                        builder.setTitle("Api Monitor Info Result Is Null")
                        builder.setMessage("Api Monitor Info Result Is Null, Upload Log Now: " + event.getMessage())
                        val listener = object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface?, i: Int) {
                                onUploadLogClick(di, i)
                            }
                        }
                        builder.setPositiveButton("Upload Log", listener)
                        val dialog = builder.create()
                        // The dialog is handed to the activity through addDialog before it is
                        // shown.
                        activity.addDialog(dialog)
                        dialog.show()
                        DialogHelper.show(activity, dialog)
                    }
                }
            }

            emitter.onNext(true)
            emitter.onComplete()
        }

        /**
         * Only dismisses the dialog. A null dialog is ignored.
         */
        @JvmStatic
        fun onUploadLogClick(dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
        }

        @JvmStatic
        fun onGidSaveSuccess(b: Boolean?) {

        }

        @JvmStatic
        fun onGidSaveError(e: Throwable) {

        }

        /**
         * Nothing is sent while gid is 0. The repeated getGid and getRid calls read the in-memory
         * cache after the first load, and the emitter completes with true either way.
         */
        @JvmStatic
        fun reportUserIds(application: LetsBaseApplication, emitter: ObservableEmitter<Boolean>) {
            // gid和rid报送
            if (application.getGid() != 0L) {
                UserIdHelper.prepare()
                FirebaseCrashlytics.getInstance().setUserId(application.getGid().toString())
                AccountRepository.getInstance().reportUserIds(
                    application.getGid().toString(),
                    application.getRid().toString()
                )
            }

            emitter.onNext(true)
            emitter.onComplete()
        }
    }
}

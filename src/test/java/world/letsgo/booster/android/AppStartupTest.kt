/*
 * Robolectric tests for application start-up: the init answer, the encrypted MK store and its key,
 * SDK and push setup, foreground and background events, attribution reporting, the legacy SQLite
 * database with its upgrades and its move into MK, the uncaught-exception filter, and FCM token
 * updates. setUp resets process state before each test. Helpers then seed what an earlier launch
 * would have left, either MK values through stored or an older lets.db through oldDatabase, before
 * initApp runs. settle polls for results that arrive asynchronously, and every database access
 * goes through onWorker because DatabaseHelper refuses to open on the main thread.
 */
package world.letsgo.booster.android

import android.app.Activity
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.appsflyer.AppsFlyerLib
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.tencent.mmkv.MMKV
import com.valtavo.app.base.R
import com.valtavo.app.base.data.config.ConfigManager
import com.valtavo.app.base.model.event.AppBackgroundEvent
import com.valtavo.app.base.model.event.AppEvent
import com.valtavo.app.base.model.event.AppEventType
import com.valtavo.app.base.security.SecureStorage
import com.valtavo.app.base.util.LogRecorder
import com.valtavo.logic.core.application.ConversionListener
import com.valtavo.logic.core.application.LetsBaseApplication
import com.valtavo.logic.core.pages.funtest.FunTestActivity
import com.valtavo.logic.core.push.FireBaseCloudMessageService
import app.storage.db.DatabaseHelper
import falconapi.ApiAgent
import io.intercom.android.sdk.Intercom
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import proxy.ipc.config.AppConfig
import proxy.ipc.domain.auth.AuthLogin
import world.letsgo.booster.android.TestSupport.app
import world.letsgo.booster.android.TestSupport.initApp
import world.letsgo.booster.android.TestSupport.settle
import world.letsgo.booster.android.application.LetsFreeApplication
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeoutException

/** The app start: init, its SDKs and services, app events, attribution, legacy data and crashes. */
@RunWith(RobolectricTestRunner::class)
class AppStartupTest {

    /**
     * EventBus subscriber used by several tests. It records each AppEvent by its type and each
     * AppBackgroundEvent as the object itself, so assertions can compare a list of types or check
     * an instance. The list is copy-on-write because posts may come from other threads while the
     * test reads it.
     */
    class Recorder {
        val events = CopyOnWriteArrayList<Any>()

        @Subscribe
        fun onAppEvent(e: AppEvent) {
            events.add(e.getType())
        }

        @Subscribe
        fun onBackground(e: AppBackgroundEvent) {
            events.add(e)
        }
    }

    /**
     * A getter rather than a stored value, so each read sees the MK instance that init has opened
     * in this test.
     */
    private val mk get() = LetsBaseApplication.MK

    @Before
    fun setUp() {
        TestSupport.resetProcessState()
    }

    /** What an earlier launch left in the MK store. */
    private fun stored(block: (MMKV) -> Unit) {
        // MMKV must be initialized before mmkvWithID. The store is opened with the same ID and
        // multi-process mode that the first test reads back, so seeded values land where init
        // looks for them.
        MMKV.initialize(app)
        block(MMKV.mmkvWithID("lets", MMKV.MULTI_PROCESS_MODE)!!)
    }

    /** Database work runs off the main thread, as the app's init does. */
    private fun <T> onWorker(block: () -> T): T {
        // get() blocks the test until the block finishes and rethrows its failure wrapped in an
        // ExecutionException; shutdown in finally lets the worker thread end either way.
        val executor = Executors.newSingleThreadExecutor()
        try {
            return executor.submit(Callable { block() }).get()
        } finally {
            executor.shutdown()
        }
    }

    /**
     * Builds lets.db with raw SQLite at the given user version, bypassing DatabaseHelper, so the
     * helper later treats the file as an older or newer schema. mkdirs is needed because the
     * databases directory may not exist yet in a fresh sandbox.
     */
    private fun oldDatabase(version: Int, vararg sql: String) {
        val file = app.getDatabasePath("lets.db")
        file.parentFile!!.mkdirs()
        val db = SQLiteDatabase.openOrCreateDatabase(file, null)
        sql.forEach { db.execSQL(it) }
        db.version = version
        db.close()
    }

    /**
     * Asking the helper for writableDatabase is what triggers creation or upgrade; closing it in
     * finally leaves the file free for the next helper or for init.
     */
    private fun <T> withDatabase(block: (SQLiteDatabase) -> T): T = onWorker {
        val helper = DatabaseHelper()
        try {
            block(helper.writableDatabase)
        } finally {
            helper.close()
        }
    }

    /**
     * generateSequence stops at the first null, which is returned once the cursor has no more
     * rows; use closes the cursor afterwards.
     */
    private fun tables(db: SQLiteDatabase): Set<String> =
        db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet()
        }

    /**
     * The table name is pasted into the SQL, so this is only called with the fixed table names
     * used in these tests.
     */
    private fun count(db: SQLiteDatabase, table: String): Long =
        db.rawQuery("SELECT count(*) FROM $table", null).use { it.moveToFirst(); it.getLong(0) }

    @Test
    fun firstLaunchInitOpensKeyedStoreAndSetsUpSdksServicesAndPush() {
        // Collection is switched off first, so the check that it is enabled afterwards shows that
        // init turned it on.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false)
        // Before init the app does not report itself as the main process; the later assertion
        // shows init changes this.
        assertFalse(app.isMainProcess())

        assertEquals(true, initApp())

        // The key saved in SecureStorage on first launch must be the one the MK store was opened
        // with, and it must not be null.
        val key = SecureStorage.getString(app, "MKCryptKey", null)
        assertTrue("MKCryptKey=$key, MK key=${mk.cryptKey()}", key != null && key == mk.cryptKey())
        assertTrue(MMKV.mmkvWithID("lets", MMKV.MULTI_PROCESS_MODE)!!.decodeBool("APP_DATA_HAS_MOVED_TO_MMKV", false))
        assertTrue(app.isMainProcess() && !app.isPushProcess && !app.isProxyProcess())
        assertEquals(app.getString(R.string.appsflyer_develop_key), AppsFlyerLib.getInstance().devKey)
        assertTrue(FirebaseCrashlytics.getInstance().isCollectionEnabled)
        val analytics = FirebaseAnalytics.getInstance(app)
        assertEquals("free", analytics.userProperties["User_Source"])
        assertTrue(LogRecorder.getLogFile()!!.exists() && LogRecorder.getLogFile()!!.path.startsWith(app.filesDir.path))
        assertTrue(EventBus.getDefault().isRegistered(app))
        assertTrue(Intercom.isInitialized())
        assertEquals(app.getString(R.string.intercom_api_key), Intercom.client().apiKey)
        assertEquals(FirebaseMessaging.getInstance().token.result, mk.decodeString("userFcmToken"))
        val adId = AdvertisingIdClient.getAdvertisingIdInfo(app).id
        // The ADID user property is set asynchronously after init answers, so the test polls until
        // it matches the advertising ID.
        assertTrue(settle { analytics.userProperties["ADID"] == adId })
        // initPush: ActionRunner.runAll() logs every step of the eight placeholder objects.
        val steps = { ShadowLog.getLogs().filter { it.tag.startsWith("CLS") && it.msg == "" } }
        // settle keeps polling until exactly this many entries have been logged, so steps that run
        // late are still counted.
        assertTrue(settle { steps().size == 177 })
        assertEquals(8, steps().map { it.tag }.toSet().size)
    }

    @Test
    fun laterLaunchOpensStoreWithStoredKeyAndSkipsFinishedWork() {
        // Seeds a stored key and finished-work flags, as a previous launch would; init must reuse
        // this key rather than make a new one.
        SecureStorage.putString(app, "MKCryptKey", "0123456789abcdef")
        stored {
            it.encode("APP_DATA_HAS_MOVED_TO_MMKV", true)
            it.encode("IS_HAS_UPLOAD_INSTALL_REFERRER_DATA", true)
            it.encode("INTERCOM_ENABLED", false)
        }

        assertEquals(true, initApp())

        assertEquals("0123456789abcdef", mk.cryptKey())
        // With the moved flag already set, init never opens the database, so lets.db is never
        // created.
        assertFalse(app.getDatabasePath("lets.db").exists())
        assertNull(AppsFlyerLib.getInstance().devKey)
        assertFalse(Intercom.isInitialized())
    }

    @Test
    fun everyWaiterGetsTrueAndInitSuccessIsPostedOnce() {
        val recorder = Recorder()
        EventBus.getDefault().register(recorder)
        val results = CopyOnWriteArrayList<Boolean>()
        // Reads the private pendingCallbacks list by reflection; its size shows how many
        // subscribers are waiting for the init answer.
        val pending = LetsBaseApplication::class.java.getDeclaredField("pendingCallbacks")
            .apply { isAccessible = true }.get(app) as List<*>
        // Holding the analytics lock stops init at the User_Source property, so the second
        // subscription arrives while init runs.
        synchronized(FirebaseAnalytics.getInstance(app)) {
            // The first subscription starts init, which then blocks on the held lock, so its
            // callback stays pending.
            app.createInitObservable().subscribe { results.add(it) }
            assertTrue(settle { pending.size == 1 })
            // The second subscription arrives while init is still running, so it is queued too
            // instead of starting init again.
            app.createInitObservable().subscribe { results.add(it) }
            assertTrue(settle { pending.size == 2 })
        }
        assertTrue(settle { results.size == 2 })
        assertEquals(listOf(true, true), results)
        // Two waiters were answered, but ON_APP_INIT_SUCCESS was posted only once.
        assertEquals(listOf(AppEventType.ON_APP_INIT_SUCCESS), recorder.events.toList())

        // A call after init has finished still answers true and posts nothing, so the recorder
        // keeps a single event.
        assertEquals(true, initApp())
        assertEquals(1, recorder.events.size)
    }

    @Test
    fun databaseNewerThanTheAppFailsInitWithFalse() {
        val recorder = Recorder()
        EventBus.getDefault().register(recorder)
        // The upgrade test below shows the helper's current version is 5, so a version-6 file is
        // newer than the app and opening it fails during init.
        oldDatabase(6)

        assertEquals(false, initApp())

        // A failed init posts no success event and leaves the moved-to-MK flag unset.
        assertTrue(recorder.events.isEmpty())
        assertFalse(mk.decodeBool("APP_DATA_HAS_MOVED_TO_MMKV", false))
        // Init is not tried again: later subscribers are answered true.
        assertEquals(true, initApp())
    }

    @Test
    fun lastStoppedActivitySendsAppToBackgroundAndReturnBringsItBack() {
        val recorder = Recorder()
        EventBus.getDefault().register(recorder)
        // Both activities are set up, so two are started; activityRef points at the most recently
        // resumed one.
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        assertSame(second.get(), app.activityRef.get())

        // Stopping one of two started activities keeps the app in the foreground and posts
        // nothing.
        first.pause().stop()
        assertTrue(LetsBaseApplication.isForeground && recorder.events.isEmpty())

        // Stopping the last started activity posts one background event and clears activityRef.
        second.pause().stop()
        assertFalse(LetsBaseApplication.isForeground)
        assertTrue(recorder.events.single() is AppBackgroundEvent)
        assertNull(app.activityRef.get())

        second.start()
        assertTrue(LetsBaseApplication.isForeground)
    }

    @Test
    fun accountChangeReportsIdsRegistersIntercomUserAndUpdatesConfigIds() {
        // Init runs first so the handler for the account-change event is in place before the login
        // posts it.
        assertEquals(true, initApp())

        // The login stores the new gid and rid and posts ON_ACCOUNT_GID_RID_CHANGED.
        val login = AuthLogin().run(AuthLogin.Request()).blockingFirst()

        // Reads ConfigManager's private fields by reflection; the values are compared as strings.
        val ids = { name: String ->
            ConfigManager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(ConfigManager.getInstance())
        }
        // The report, the Intercom registration and the config update all happen asynchronously,
        // so settle waits until all four hold at the same time.
        assertTrue(settle {
            ApiAgent.reportedIds.contains("${login.gid}:${login.rid}") &&
                Intercom.client().registration?.userId == login.gid.toString() &&
                ids("gid") == login.gid.toString() && ids("rid") == login.rid.toString()
        })
    }

    @Test
    fun apiMonitorNullResultShowsDialogOnlyWhenMonitorIsEnabled() {
        assertEquals(true, initApp())
        // A resumed activity gives the app a screen on which a dialog can be shown.
        Robolectric.buildActivity(FunTestActivity::class.java).setup()
        val event = AppEvent(AppEventType.ON_API_MONITOR_INFO_RESULT_NULL, "m")

        EventBus.getDefault().post(event)
        // With the default config the event is ignored: no dialog appears within 1_000.
        assertFalse(settle(1_000) { ShadowDialog.getLatestDialog() != null })

        // Swapping in this config is the only change between the two posts, and with it the same
        // event shows a dialog.
        app.mLetsAppConfig = AppConfig(
            "world.letsgo.booster.android.free", false, "", "", "", "", "", "", "{}",
            true, "app28", "ca-app-pub-0000000000000000~0000000000", true, true
        )
        EventBus.getDefault().post(event)
        assertTrue(settle { ShadowDialog.getLatestDialog() != null })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Api Monitor Info Result Is Null", shadowOf(dialog).title)
        // The dialog cannot be dismissed with back or an outside tap.
        assertFalse(shadowOf(dialog).isCancelable)
    }

    @Test
    fun nonOrganicFirstLaunchReportsCampaignDetailsOnceUserIdIsKnown() {
        // Conversion data is set before init, so the listener sees a non-organic first launch as
        // soon as init registers it.
        AppsFlyerLib.getInstance().setConversionData(
            mapOf("af_status" to "Non-organic", "media_source" to "fb_ads", "campaign" to "spring", "is_first_launch" to true)
        )
        // A stored gid and rid make the user ID known, which the report waits for.
        stored {
            it.encode("gid", 4242L)
            it.encode("rid", 7L)
        }

        assertEquals(true, initApp())

        val analytics = FirebaseAnalytics.getInstance(app)
        assertTrue(settle { analytics.loggedEvents.isNotEmpty() })
        val (name, params) = analytics.loggedEvents.single()
        assertEquals("campaign_details", name)
        // The input has no medium; "cpc" is filled in by the reporting code, while source and
        // campaign come from media_source and campaign.
        assertEquals(listOf("fb_ads", "cpc", "spring"), listOf("source", "medium", "campaign").map { params!!.getString(it) })
        assertEquals(
            listOf("campaign_details" to mapOf("source" to "fb_ads", "medium" to "cpc", "campaign" to "spring")),
            AppsFlyerLib.getInstance().loggedEvents
        )
        // The flag records that the referrer data was reported, so a later launch skips it, as the
        // second test shows.
        assertTrue(mk.decodeBool("IS_HAS_UPLOAD_INSTALL_REFERRER_DATA", false))
    }

    @Test
    fun googleOrOrganicConversionReportsNothingButIsStored() {
        assertEquals(true, initApp())
        val google = mutableMapOf<String, Any>(
            "af_status" to "Non-organic", "media_source" to "googleadwords_int", "campaign" to "c", "is_first_launch" to true
        )
        val organic = mutableMapOf<String, Any>("af_status" to "Organic", "media_source" to "x", "campaign" to "c", "is_first_launch" to true)
        for (data in listOf(google, organic)) {
            // Removing the flag before each call proves that this call set it again.
            mk.removeValueForKey("IS_HAS_UPLOAD_INSTALL_REFERRER_DATA")
            ConversionListener().onConversionDataSuccess(data)
            assertTrue(mk.decodeBool("IS_HAS_UPLOAD_INSTALL_REFERRER_DATA", false))
        }
        // Neither the googleadwords_int source nor an organic install sends an event to either
        // SDK, even though both mark the data as handled.
        assertTrue(FirebaseAnalytics.getInstance(app).loggedEvents.isEmpty())
        assertTrue(AppsFlyerLib.getInstance().loggedEvents.isEmpty())
    }

    @Test
    fun databaseIsCreatedOffTheMainThreadOnly() {
        // Robolectric runs tests on the main thread, so opening the database directly throws.
        assertThrows(IllegalStateException::class.java) { DatabaseHelper().writableDatabase }

        val names = withDatabase { tables(it) }
        assertTrue(names.containsAll(listOf("lets_user_info", "lets_cache_info")))
    }

    @Test
    fun oldDatabasesAreUpgradedToTheCurrentSchema() {
        // The version-3 schema has an extra bind column and one row, which together show what the
        // upgrade keeps.
        oldDatabase(
            3,
            "CREATE TABLE lets_user_info (_id TEXT PRIMARY KEY,gear_id TEXT,reg_id TEXT,name TEXT,bind INTEGER,date INTEGER,level INTEGER,alert INTEGER,code TEXT)",
            "INSERT INTO lets_user_info VALUES ('1','gear-1','reg','n',1,100,2,0,'c')",
            "CREATE TABLE lets_cache_info (_id TEXT PRIMARY KEY,key TEXT,value TEXT,updated INTEGER,expires INTEGER)"
        )
        val (columns, row) = withDatabase { db ->
            val columns = db.rawQuery("SELECT * FROM lets_user_info", null).use { it.columnNames.toList() }
            val row = db.rawQuery("SELECT _id, gear_id, date, code FROM lets_user_info", null).use {
                it.moveToFirst()
                listOf(it.getString(0), it.getString(1), it.getLong(2).toString(), it.getString(3))
            }
            assertEquals(5, db.version)
            columns to row
        }
        // After the upgrade the bind column is gone and the other columns keep their order.
        assertEquals(listOf("_id", "gear_id", "reg_id", "name", "date", "level", "alert", "code"), columns)
        // The row's values survive the upgrade.
        assertEquals(listOf("1", "gear-1", "100", "c"), row)

        // Deletes the file so the second case starts from its own version-4 file.
        app.deleteDatabase("lets.db")
        oldDatabase(
            4,
            "CREATE TABLE lets_user_info (_id TEXT PRIMARY KEY,gear_id TEXT,reg_id TEXT,name TEXT,date INTEGER,level INTEGER,alert INTEGER,code TEXT)",
            "CREATE TABLE lets_cache_info (_id TEXT PRIMARY KEY,key TEXT,value TEXT,updated INTEGER,expires INTEGER)",
            "CREATE TABLE lets_splash_info (_id TEXT PRIMARY KEY)",
            "CREATE TABLE notify_list (_id TEXT PRIMARY KEY)"
        )
        val names = withDatabase { tables(it) }
        assertTrue(names.containsAll(listOf("lets_user_info", "lets_cache_info")))
        // Upgrading from version 4 drops the two extra tables and keeps the two current ones.
        assertFalse(names.contains("lets_splash_info") || names.contains("notify_list"))
    }

    @Test
    fun initMovesLegacyRowsToMkAndEmptiesTheTables() {
        // Rows are written through the helper, so they have the current schema, before init moves
        // them.
        withDatabase { db ->
            db.execSQL("INSERT INTO lets_user_info (_id, gear_id) VALUES (?, ?)", arrayOf("1", "gear-1"))
            db.execSQL("INSERT INTO lets_user_info (_id, gear_id) VALUES (?, ?)", arrayOf("2", "gear-2"))
            for ((key, value) in listOf("ImgResources" to "img", "CheckApps" to "apps", "mark_read" to "a,b,a")) {
                db.execSQL("INSERT INTO lets_cache_info (_id, key, value) VALUES (?, ?, ?)", arrayOf(key, key, value))
            }
        }

        assertEquals(true, initApp())

        // Of the two user rows, the gear_id of the first inserted row becomes AccountData.
        assertEquals("gear-1", mk.decodeString("AccountData"))
        assertEquals("img", mk.decodeString("ImgResourceKeyV1_ImgResources"))
        assertEquals("apps", mk.decodeString("CheckAppsListData"))
        // The comma list "a,b,a" is split into a set, so the repeated "a" is stored once.
        assertEquals(setOf("a", "b"), mk.decodeStringSet("NotifyMarkRead", null))
        assertTrue(mk.decodeBool("APP_DATA_HAS_MOVED_TO_MMKV", false))
        // The tables are emptied but not dropped.
        assertEquals(listOf(0L, 0L), withDatabase { db -> listOf(count(db, "lets_user_info"), count(db, "lets_cache_info")) })
    }

    @Test
    fun crashFilterDropsSecurityAndWatchdogTimeoutsAndForwardsTheRest() {
        // The JVM-wide handler is saved and restored in finally so later tests keep the one they
        // expect.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        val forwarded = CopyOnWriteArrayList<Throwable>()
        // The recording handler is installed before attachBaseContext, so the filter installed
        // there forwards to it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> forwarded.add(e) }
        try {
            // attachBaseContext is protected, so a fresh LetsFreeApplication is given the test
            // app's base context by reflection; afterwards the default handler is the filter.
            LetsBaseApplication::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
                .apply { isAccessible = true }.invoke(LetsFreeApplication(), app.baseContext)
            val filter = Thread.getDefaultUncaughtExceptionHandler()!!

            // A SecurityException is dropped on any thread; a TimeoutException is dropped only on
            // the thread named FinalizerWatchdogDaemon.
            filter.uncaughtException(Thread.currentThread(), SecurityException())
            filter.uncaughtException(Thread("FinalizerWatchdogDaemon"), TimeoutException())
            val crash = IllegalStateException()
            val timeout = TimeoutException()
            filter.uncaughtException(Thread.currentThread(), crash)
            // The same TimeoutException type on another thread is forwarded, as is any other
            // crash, and in the order they arrived.
            filter.uncaughtException(Thread("worker"), timeout)

            assertEquals(listOf<Throwable>(crash, timeout), forwarded.toList())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
            // Points INSTANCE back at the test app so the tests that follow see the app they
            // expect.
            LetsBaseApplication.INSTANCE = app
        }
    }

    @Test
    fun newFcmTokenIsStoredOnceInitHasAnswered() {
        // The service is created without calling initApp, so the first token arrives before init
        // has answered.
        val service = Robolectric.buildService(FireBaseCloudMessageService::class.java).create().get()
        val updates = { ShadowLog.getLogsForTag("LetsBaseApplication").count { it.msg.endsWith("[Update onNewToken] token-a") } }

        service.onNewToken("token-a")
        // The token is stored only after init answers; settle waits for both.
        assertTrue(settle { app.isInitialized() && mk.decodeString("userFcmToken") == "token-a" })

        service.onNewToken("token-a")
        // A repeated identical token logs no second update, so the count stays at 1 after a 1_000
        // wait.
        assertFalse(settle(1_000) { updates() > 1 })
        assertEquals(1, updates())
    }
}

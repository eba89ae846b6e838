/*
 * Drives GuideActivity with Robolectric and checks the cold start through what it leaves behind:
 * FirebaseAnalytics events, flags stored in LetsBaseApplication.MK, the next started intent and
 * the latest AlertDialog. Each test follows the same pattern. launch builds a fresh guide and runs
 * it through setup. awaitStart or awaitDialog then polls through settle until HomeActivity's
 * intent or a showing dialog appears. setUp resets process state, so counts such as exactly one
 * "Installed" event start from zero in every test. The later tests send DownloadManager completion
 * broadcasts to ApkDownloader and drive BaseSwipeBackActivity through FunTestActivity.
 */
package world.letsgo.booster.android

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.JsonParser
import com.valtavo.logic.core.application.LetsBaseApplication
import com.valtavo.logic.core.config.AdsConfig
import com.valtavo.logic.core.pages.base.BaseSwipeBackActivity
import com.valtavo.logic.core.pages.funtest.FunTestActivity
import falconapi.ApiAgent
import io.intercom.android.sdk.Intercom
import io.reactivex.rxjava3.core.Observable
import lib.shared.app.base.util.ApkDownloader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import world.letsgo.booster.android.TestSupport.app
import world.letsgo.booster.android.TestSupport.nextStartedIntent
import world.letsgo.booster.android.TestSupport.settle
import world.letsgo.booster.android.free.R
import world.letsgo.booster.android.pages.guide.GuideActivity
import world.letsgo.booster.android.pages.home.HomeActivity

/**
 * The cold start through GuideActivity: install tracking, environment report, login, the cold
 * ad and the home screen; the login-fail and upgrade dialogs; the APK download's completion;
 * the base activity's lifetime and swipe-back.
 */
@RunWith(RobolectricTestRunner::class)
class ColdStartTest {

    @Before
    fun setUp() {
        // The reset runs before each test rather than after, so a failed test cannot leave events,
        // stored flags or API modes behind for the next one.
        TestSupport.resetProcessState()
    }

    @Test
    fun firstRunReportsInstallLogsInAndOpensHomeAfterTheColdAd() {
        launch()
        assertHomeStarted(awaitStart())
        // This uses the polling form of settle, because the simulator check may be logged after
        // the home intent has already started.
        assertTrue(settle { events("Check_Simulator_Request").isNotEmpty() })

        // single() fails when the event was logged zero times or more than once; on a first run
        // its bundle carries Time 0 and Returner "false".
        val installed = events("Installed").single().second!!
        assertEquals(0L, installed.getLong("Time"))
        assertEquals("false", installed.getString("Returner"))
        // This stored flag is what lets the second launch below skip the install report.
        assertTrue(LetsBaseApplication.MK.decodeBool("had_trigger_install_event", false))
        assertEquals(1, events("UserDeviceInfo").size)
        assertEquals("False", events("Check_Avater_Request").single().second!!.getString("Result"))
        assertTrue(events("DLG_Register_Avater").isEmpty())
        val gid = LetsBaseApplication.INSTANCE.getGid()
        // A gid of 0 means no login, as the offline test shows, so any other value proves that the
        // first login succeeded.
        assertNotEquals(0L, gid)
        assertTrue(LetsBaseApplication.MK.decodeBool("Login_Success", false))
        // The cold ad is checked through its log line under the DLetsAdsGuide tag, not through any
        // view.
        assertTrue(ShadowLog.getLogsForTag("DLetsAdsGuide").any { "adPosition=OPEN_COLD_FIRST" in it.msg })

        // The next launch finds Login_Success: straight to the ad, with no new login or report.
        launch()
        assertHomeStarted(awaitStart())
        // An unchanged gid shows that the second launch reused the stored login instead of logging
        // in again.
        assertEquals(gid, LetsBaseApplication.INSTANCE.getGid())
        assertEquals(1, events("Installed").size)
        assertEquals(1, events("UserDeviceInfo").size)
    }

    @Test
    fun installIsReportedOnceThoughTheFirstLoginFailed() {
        // While offline, the first login fails and a dialog shows instead of home, and the second
        // launch succeeds; the install must still count once across both launches.
        ApiAgent.setOffline(true)
        launch()
        assertNotNull(awaitDialog())
        ApiAgent.setOffline(false)

        launch()
        assertHomeStarted(awaitStart())
        assertEquals(1, events("Installed").size)
    }

    @Test
    fun homeOpensWhenTheColdAdIsDisabledOrUnfilled() {
        // Only the open-cold-first position is disabled, so home must open without ever showing
        // the ad.
        AdsConfig.instance = AdsConfig.fromJson(
            JsonParser.parseString("""{"positions":{"open-cold-first":{"enabled":false}}}""").asJsonObject
        )
        launch()
        assertHomeStarted(awaitStart())

        // The default config turns the position back on, and no-fill then covers an ad that is
        // requested but never returned.
        AdsConfig.instance = AdsConfig.loadDefault()
        MobileAds.setNoFill(true)
        launch()
        assertHomeStarted(awaitStart())
    }

    @Test
    fun launchBroughtToFrontFinishesAtOnce() {
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT makes the guide finish during setup; a further second of
        // settling shows that it started nothing and reported nothing.
        val guide = launch(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
        assertTrue(guide.isFinishing)
        settle(1_000)
        assertNull(nextStartedIntent())
        assertTrue(events("Installed").isEmpty())
    }

    @Test
    fun offlineLoginShowsLoginFailDialogWhoseRetryLogsIn() {
        ApiAgent.setOffline(true)
        launch()
        val dialog = awaitDialog()!!
        val shadow = shadowOf(dialog)
        assertEquals(app.getString(R.string.dialog_title_login_fail), shadow.title)
        assertEquals(app.getString(R.string.dialog_desc_check_env), shadow.message)
        // The dialog cannot be cancelled, so only its two buttons can act on it.
        assertFalse(shadow.isCancelable)
        assertEquals(0L, LetsBaseApplication.INSTANCE.getGid())

        // The negative button opens the messenger but leaves the dialog showing, so the user can
        // still retry afterwards.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        settle(100)
        assertEquals(1, Intercom.client().messengerShownCount)
        assertTrue(dialog.isShowing)

        // Going back online before the retry lets the positive button's login succeed; the dialog
        // then closes and home starts.
        ApiAgent.setOffline(false)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertHomeStarted(awaitStart())
        assertFalse(dialog.isShowing)
        assertNotEquals(0L, LetsBaseApplication.INSTANCE.getGid())
    }

    @Test
    fun upgradeDownloadsTheApkAndItsCompletionOpensTheInstallerOnce() {
        // An upgrade answer carrying a message and an APK URL makes the guide show the upgrade
        // dialog instead of moving on to home.
        ApiAgent.setUpgrade("New version", APK_URL)
        // This is enqueued first so it takes the first id, and the APK download must then get a
        // different id.
        val other = otherDownload()
        launch()
        val dialog = awaitDialog()!!
        assertEquals("New version", shadowOf(dialog).message)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The two requests are the other download and the APK; waiting for the count avoids racing
        // the start of the download.
        assertTrue(settle { shadowOf(downloadManager()).requestCount == 2 })
        val id = ApkDownloader.getInstance().getDownloadId()
        assertNotEquals(other, id)
        val request = shadowOf(downloadManager()).getRequest(id)
        assertEquals(APK_URL, shadowOf(request).uri.toString())
        // Download paths are keyed by download id, and the APK is saved as upgrade.apk.
        assertTrue(ApkDownloader.getInstance().getDownloadPaths()[id]!!.endsWith("/upgrade.apk"))

        // The status must be successful before the completion broadcast, otherwise it is ignored,
        // as the next test shows.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL)
        complete(id)
        val install = nextStartedIntent()!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals(APK_TYPE, install.type)
        // Once the installer opens, the tracked id goes back to 0, which stands for "no download".
        assertEquals(0L, ApkDownloader.getInstance().getDownloadId())

        // A repeated broadcast for the same id no longer matches the tracked id, so no second
        // installer is started.
        complete(id)
        assertNull(nextStartedIntent())
    }

    @Test
    fun downloadCompleteIgnoresOtherIdsAndUnsuccessfulDownloads() {
        val other = otherDownload()
        val id = ApkDownloader.getInstance().download(app, APK_URL)
        val request = shadowOf(shadowOf(downloadManager()).getRequest(id))

        request.setStatus(DownloadManager.STATUS_SUCCESSFUL)
        shadowOf(shadowOf(downloadManager()).getRequest(other)).setStatus(DownloadManager.STATUS_SUCCESSFUL)
        // The other id completed successfully but is not the tracked one, so it is ignored.
        complete(other)
        request.setStatus(DownloadManager.STATUS_RUNNING)
        // For the tracked id, both the running and the failed status are ignored, and the id stays
        // tracked, as the assertion at the end checks.
        complete(id)
        request.setStatus(DownloadManager.STATUS_FAILED)
        complete(id)

        assertNull(nextStartedIntent())
        assertEquals(id, ApkDownloader.getInstance().getDownloadId())
    }

    @Test
    fun destroyEndsSubscriptionsAndDialogs() {
        val controller = Robolectric.buildActivity(FunTestActivity::class.java).setup()
        val activity = controller.get()
        // never() does not complete, so only the activity's disposal can end this subscription.
        val subscription = Observable.never<Any>().subscribe()
        activity.disposables.add(subscription)
        val dialog = AlertDialog.Builder(activity).setMessage("open").create()
        activity.addDialog(dialog)
        dialog.show()
        assertTrue(activity.isAlive())

        activity.finish()
        // isAlive turns false as soon as finish is called, before destroy runs; destroy then
        // disposes the subscriptions and dismisses the registered dialogs.
        assertFalse(activity.isAlive())
        controller.pause().stop().destroy()
        assertTrue(subscription.isDisposed)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun edgeSwipeFinishesOnlyWhileSwipeBackIsOn() {
        val funTest = Robolectric.buildActivity(FunTestActivity::class.java).setup().get()
        // A swipe that starts at 40% of the width is not an edge swipe; one that starts at x = 2
        // is, and it finishes the activity.
        swipe(funTest, fromX = width(funTest) * 0.4f)
        assertFalse(funTest.isFinishing)
        swipe(funTest, fromX = 2f)
        assertTrue(funTest.isFinishing)

        val guide = launch()
        // The guide ignores the same edge swipe because its swipe-back is off.
        swipe(guide, fromX = 2f)
        assertFalse(guide.isFinishing)
    }

    private fun launch(flags: Int = 0): GuideActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app, GuideActivity::class.java).addFlags(flags)
        // setup() runs create, start and resume, so the guide's start logic has already run when
        // it is returned.
        return Robolectric.buildActivity(GuideActivity::class.java, intent).setup().get()
    }

    private fun awaitStart(): Intent? {
        var next: Intent? = null
        // The intent is captured in the same call that ends the wait, so the one returned is the
        // one that was polled; the result is null if nothing started within 15 000 ms.
        settle(15_000) { nextStartedIntent()?.also { next = it } != null }
        return next
    }

    private fun awaitDialog(): AlertDialog? {
        // This returns the latest dialog even when the wait timed out, so callers use !! on it.
        settle(15_000) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun assertHomeStarted(intent: Intent?) {
        assertEquals(HomeActivity::class.java.name, intent?.component?.className)
        // Both flags must be set; with NEW_TASK alone, the masked value would be NEW_TASK and
        // would not equal the combined pair.
        val newTask = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        assertEquals(newTask, intent!!.flags and newTask)
        // Only the presence of the extra is checked, because its value may be empty.
        assertTrue(intent.hasExtra("new_user_reward_tip"))
    }

    private fun events(name: String) =
        FirebaseAnalytics.getInstance(app).loggedEvents.filter { it.first == name }

    private fun downloadManager() = app.getSystemService(DownloadManager::class.java)

    /**
     * Another app's download. It also takes id 0, which Robolectric gives first and a device
     * never does, so ApkDownloader's reset to 0 means "none" as it does on a device.
     */
    private fun otherDownload(): Long =
        downloadManager().enqueue(DownloadManager.Request(Uri.parse("https://example.invalid/other.zip")))

    private fun complete(id: Long) {
        // Settling for 100 ms lets the receiver handle the broadcast before the assertions run.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        settle(100)
    }

    private fun width(activity: BaseSwipeBackActivity): Float =
        activity.window.decorView.width.takeIf { it > 0 }?.toFloat()
            ?: activity.resources.displayMetrics.widthPixels.toFloat()

    private fun swipe(activity: BaseSwipeBackActivity, fromX: Float) {
        val time = SystemClock.uptimeMillis()
        val down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 100f, 0)
        // The swipe goes from fromX to 80% of the width over 100 ms at y = 100; both events are
        // recycled after dispatch.
        val up = MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, width(activity) * 0.8f, 100f, 0)
        activity.dispatchTouchEvent(down)
        activity.dispatchTouchEvent(up)
        down.recycle()
        up.recycle()
    }

    private companion object {
        /**
         * The .invalid domain never resolves, so nothing real is downloaded.
         */
        const val APK_URL = "https://example.invalid/app.apk"
        const val APK_TYPE = "application/vnd.android.package-archive"
    }
}

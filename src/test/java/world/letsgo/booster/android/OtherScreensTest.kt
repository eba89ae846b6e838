/*
 * Tests FunTestActivity's single fragment, the sticky TestProcessService and its process,
 * NotificationSettings' reads of the system state and its choice of settings screen,
 * LetsVideoView's playback, and the JSON codes of several enums. Intent resolution is set up by
 * registering ResolveInfo entries with the shadow package manager. The enum tests round-trip one
 * field at a time through Gson using the Codes data class. setUp resets the process state before
 * each test.
 */
package world.letsgo.booster.android

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.MediaPlayer
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.MediaController
import app.notify.NotificationSettings
import app.vpn.core.main.R
import app.vpn.core.main.ui.funtest.FunTestFragment
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.valtavo.logic.core.ads.bean.AdsFetchChannels
import com.valtavo.logic.core.ads.bean.AdsShowStep
import com.valtavo.logic.core.ads.bean.AdsShowTypes
import com.valtavo.logic.core.ads.bean.AdsShowWay
import com.valtavo.logic.core.data.bean.RatingReasonTypes
import com.valtavo.logic.core.data.bean.VPNStatusForLogic
import com.valtavo.logic.core.pages.funtest.FunTestActivity
import com.valtavo.logic.core.proxy.TestProcessService
import com.valtavo.logic.core.proxy.VPNActionStyle
import com.valtavo.logic.core.proxy.VPNStatus
import lib.shared.app.base.util.TestProcessHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import world.letsgo.booster.android.TestSupport.app
import world.letsgo.booster.android.TestSupport.nextStartedIntent
import world.letsgo.booster.android.pages.guide.widgets.LetsVideoView

/**
 * The function-test screen, the test process service, notification settings, the splash video
 * view and the enums that travel as JSON codes.
 */
@RunWith(RobolectricTestRunner::class)
class OtherScreensTest {

    @Before
    fun setUp() {
        TestSupport.resetProcessState()
    }

    @Test
    fun funTestShowsOneFragmentThatShowsEachIntent() {
        // Each intent gets its own data URI, and the fragment shows the intent as toUri(0), so the
        // texts tell the intents apart.
        val first = Intent(app, FunTestActivity::class.java).setData(Uri.parse("lets://fun/first"))
        val controller = Robolectric.buildActivity(FunTestActivity::class.java, first).setup()
        assertTrue(controller.get().fragmentManager.findFragmentById(R.id.fl_root_layout) is FunTestFragment)
        assertEquals(listOf(first.toUri(0)), shownTexts(controller.get()))

        // After recreation there is still one fragment, held as activity.fragment, and it shows
        // the original intent again.
        controller.recreate()
        val activity = controller.get()
        assertEquals(1, activity.fragmentManager.fragments.size)
        assertSame(activity.fragmentManager.findFragmentById(R.id.fl_root_layout), activity.fragment)
        assertEquals(listOf(first.toUri(0)), shownTexts(activity))

        val next = Intent(app, FunTestActivity::class.java).setData(Uri.parse("lets://fun/next"))
        // A new intent replaces the shown text instead of adding to it.
        controller.newIntent(next)
        assertEquals(listOf(next.toUri(0)), shownTexts(activity))
    }

    @Test
    fun testProcessServiceRunsStickyInItsOwnProcess() {
        val info = app.packageManager.getServiceInfo(ComponentName(app, TestProcessService::class.java), 0)
        // The manifest runs the service in its own process, named with the ":test" suffix.
        assertEquals(app.packageName + ":test", info.processName)

        val intent = Intent(app, TestProcessService::class.java)
        val controller = Robolectric.buildService(TestProcessService::class.java, intent).create()
        val service = controller.get()
        val before = TestProcessHelper.startCount
        // Only the start with an intent is checked to increase startCount by one.
        assertEquals(android.app.Service.START_STICKY, service.onStartCommand(intent, 0, 1))
        assertEquals(before + 1, TestProcessHelper.startCount)
        // A sticky service that the system recreates is started again with no intent.
        assertEquals(android.app.Service.START_STICKY, service.onStartCommand(null, 0, 2))
        assertNull(service.onBind(intent))

        controller.destroy()
        // Destroying the service shows the toast "onDestroy".
        assertEquals("onDestroy", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun notificationEnabledFollowsTheSystemOnEachRead() {
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        manager.setNotificationsEnabled(false)
        // The value is read from the system on every access, so a change takes effect on the next
        // read.
        assertFalse(NotificationSettings.isNotificationEnabled)
        manager.setNotificationsEnabled(true)
        assertTrue(NotificationSettings.isNotificationEnabled)
    }

    @Test
    fun notificationSettingsOpenTheAppScreenOrFallBackToAppDetails() {
        val activity = Robolectric.buildActivity(FunTestActivity::class.java).setup().get()
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", app.packageName, null))
        // Only the app details screen can be resolved here, so opening the settings falls back to
        // it.
        resolveTo(details)
        NotificationSettings.openNotificationSettings(activity)
        val fallback = nextStartedIntent()!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, fallback.action)
        assertEquals("package:" + app.packageName, fallback.dataString)

        // Once the app notification screen also resolves, it is preferred, and only one intent is
        // started.
        resolveTo(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS))
        NotificationSettings.openNotificationSettings(activity)
        val opened = nextStartedIntent()!!
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.action)
        assertEquals(app.packageName, opened.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertNull(nextStartedIntent())
    }

    @Test
    fun videoViewHidesItsControllerAndPlaysMutedInALoop() {
        val view = LetsVideoView(app)
        // The controller is a private field, so it is read by reflection.
        val controller = ReflectionHelpers.getField<MediaController>(view, "mMediaController")
        assertEquals(View.GONE, controller.visibility)

        view.setVideoURI(Uri.parse("android.resource://" + app.packageName + "/raw/guide"), 1, true)
        val source = DataSource.toDataSource("guide.mp4")
        // Registering 1000 ms of media for this source lets prepare() succeed.
        ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(1_000, 0))
        val player = MediaPlayer()
        player.setDataSource("guide.mp4")
        player.prepare()
        // Calling the view's prepared listener directly with the player is what starts the player,
        // sets it looping and sets both channels to volume 0.
        shadowOf(view).onPreparedListener.onPrepared(player)

        val shadow = shadowOf(player)
        assertTrue(player.isPlaying)
        assertTrue(player.isLooping)
        assertEquals(0f, shadow.leftVolume)
        assertEquals(0f, shadow.rightVolume)
    }

    @Test
    fun enumsRoundTripThroughTheirJsonCodes() {
        // Each enum value is paired with a JSON object that holds only its own field; Gson leaves
        // out null fields by default. VPNActionStyle is written with its string value, while the
        // other enums use their int codes.
        val cases = AdsShowTypes.values().map { Codes(showType = it) to code("showType", it.code) } +
            AdsShowWay.values().map { Codes(showWay = it) to code("showWay", it.code) } +
            AdsShowStep.values().map { Codes(showStep = it) to code("showStep", it.code) } +
            AdsFetchChannels.values().map { Codes(channel = it) to code("channel", it.code) } +
            RatingReasonTypes.values().map { Codes(reason = it) to code("reason", it.code) } +
            VPNStatusForLogic.values().map { Codes(logicStatus = it) to code("logicStatus", it.code) } +
            VPNActionStyle.values().map { Codes(action = it) to JsonObject().apply { addProperty("action", it.value) } } +
            VPNStatus.values().map { Codes(status = it) to code("status", it.code) }
        val gson = Gson()
        for ((codes, json) in cases) {
            // Both directions are checked: writing must give the JSON, and reading it back must
            // give equal Codes.
            assertEquals(json, gson.toJsonTree(codes))
            assertEquals(codes, gson.fromJson(json, Codes::class.java))
        }
    }

    @Test
    fun unknownJsonCodesReadAsNull() {
        val json = JsonParser.parseString(
            """{"showType":7,"showWay":7,"showStep":3,"channel":3,"reason":5,"logicStatus":3,"action":"Button","status":0}"""
        )
        // Each value is asserted to match no constant, so every field reads as null and the result
        // equals the all-null Codes().
        assertEquals(Codes(), Gson().fromJson(json, Codes::class.java))
    }

    @Test
    fun ratingReasonLabels() {
        assertEquals(
            listOf("Cannot connect", "Connection interrupted", "Poor network", "Ads failed to load", "Other"),
            RatingReasonTypes.values().map { it.getLabel(app) }
        )
    }

    /**
     * Every field is nullable and defaults to null, so one instance can carry a single enum, and
     * Codes() is the result when nothing is recognised; data-class equality compares all fields.
     */
    private data class Codes(
        val showType: AdsShowTypes? = null,
        val showWay: AdsShowWay? = null,
        val showStep: AdsShowStep? = null,
        val channel: AdsFetchChannels? = null,
        val reason: RatingReasonTypes? = null,
        val logicStatus: VPNStatusForLogic? = null,
        val action: VPNActionStyle? = null,
        val status: VPNStatus? = null,
    )

    private fun code(name: String, value: Int) = JsonObject().apply { addProperty(name, value) }

    private fun shownTexts(activity: FunTestActivity): List<String> =
        TestSupport.texts(activity.findViewById<FrameLayout>(R.id.fl_root_layout))

    private fun resolveTo(intent: Intent) {
        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "com.android.settings"
                name = "com.android.settings.SettingsActivity"
            }
        }
        // The intent resolves to the system settings package, so startActivity has a target for
        // it.
        shadowOf(app.packageManager).addResolveInfoForIntent(intent, info)
    }
}

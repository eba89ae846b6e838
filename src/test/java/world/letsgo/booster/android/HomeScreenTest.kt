/*
 * Tests HomeActivity's fragment and widgets against the connection states of AppSession.
 * BusRecorder records the VpnEvents posted on the default EventBus. useDebugSettings replaces the
 * app config. Time moves only through TestSupport.advance, and idle runs the main-looper work that
 * is already due. Ad config arrives either directly through AdsConfig.instance (useAds) or through
 * a config fetch after ApiAgent.setConfig (fetchAds). setUp fixes the frame delay and animator
 * scale first, then resets and initialises the app, so every widget is built under those timings.
 */
package world.letsgo.booster.android

import android.animation.ValueAnimator
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.home.fragment.HomeFragment
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.gson.JsonParser
import com.valtavo.app.base.data.config.ConfigManager
import com.valtavo.logic.core.ads.bean.AdsFetchChannels
import com.valtavo.logic.core.ads.bean.AdsShowTypes
import com.valtavo.logic.core.ads.widgets.BannerAdsView
import com.valtavo.logic.core.ads.widgets.NativeAdsView
import com.valtavo.logic.core.application.LetsBaseApplication
import com.valtavo.logic.core.config.AdsConfig
import com.valtavo.logic.core.pages.home.widgets.HomeBannerView
import com.valtavo.logic.core.proxy.VPNStatus
import falconapi.ApiAgent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import proxy.ipc.config.AppConfig
import proxy.ipc.data.CountryManager
import proxy.ipc.domain.session.AppSession
import proxy.ipc.model.event.VpnEvent
import proxy.ipc.model.event.VpnState
import world.letsgo.booster.android.free.R
import world.letsgo.booster.android.pages.home.HomeActivity
import world.letsgo.booster.android.pages.home.widgets.LetsProLinkView
import world.letsgo.booster.android.pages.home.widgets.VPNConnectedView
import world.letsgo.booster.android.pages.home.widgets.VPNOperationButton
import java.time.Duration

/** Records what is posted on the default EventBus. */
class BusRecorder {
    /**
     * Events are appended in posting order, so a test can compare the whole sequence after the
     * state changes.
     */
    val events = ArrayList<VpnEvent>()

    @Subscribe
    fun on(event: VpnEvent) {
        events.add(event)
    }
}

/** The app's settings with debug on. */
fun useDebugSettings() {
    // The whole config object on the app is replaced, so only widgets built after this call see
    // it; this is why the debug test builds a fresh HomeBannerView.
    TestSupport.app.mLetsAppConfig = AppConfig(
        "world.letsgo.booster.android.free", true, "", "", "", "", "", "", "{}",
        true, "app28", "ca-app-pub-0000000000000000~0000000000", true, false
    )
}

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    /**
     * A getter rather than a stored value, so each read returns the instance that exists after
     * setUp's reset, not one captured when the test object was constructed.
     */
    private val session get() = AppSession.instance

    @Before
    fun setUp() {
        // The clock moves only by the test's advance(): frames take no time, and animations are
        // off (as with the device's animator duration scale at 0) so the home button's endless
        // rotations end at once.
        ShadowChoreographer.setFrameDelay(Duration.ZERO)
        // setDurationScale is not public, so it is called by reflection; at 0, animators jump
        // straight to their end.
        ReflectionHelpers.callStaticMethod<Any>(
            ValueAnimator::class.java, "setDurationScale", ClassParameter.from(Float::class.javaPrimitiveType, 0f)
        )
        TestSupport.resetProcessState()
        TestSupport.initApp()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A null tip adds no extra at all, whereas "" adds an empty one.
     */
    private fun controller(tip: String? = null): ActivityController<HomeActivity> {
        val intent = Intent(TestSupport.app, HomeActivity::class.java)
        tip?.let { intent.putExtra("new_user_reward_tip", it) }
        return Robolectric.buildActivity(HomeActivity::class.java, intent).setup()
    }

    /**
     * Idling lets work posted during setup, such as loading the banner, run before the test
     * asserts.
     */
    private fun home(): HomeActivity = controller().get().also { idle() }

    private fun HomeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The ad is the banner's first child, or null when the banner holds no ad view.
     */
    private fun HomeActivity.bannerAd() = findViewById<BannerAdsView>(R.id.banner_ads_view).getChildAt(0) as AdManagerAdView?

    private fun useAds(ids: String, positions: String = POSITIONS) {
        AdsConfig.instance = AdsConfig.fromJson(JsonParser.parseString(adsJson(ids, positions)).asJsonObject)
    }

    /**
     * For example, the ids "maindown":"down" produce
     * {"positions":{POSITIONS},"ids":{"maindown":"down"}}.
     */
    private fun adsJson(ids: String, positions: String = POSITIONS) = """{"positions":{$positions},"ids":{$ids}}"""

    private fun fetchAds(ids: String) {
        // The ads JSON is nested under "ads" in the fetched config.
        ApiAgent.setConfig("""{"ads":${adsJson(ids)}}""")
        // subscribe is called without handlers; idle then delivers the result on the main thread.
        ConfigManager.getInstance().fetchConfig().subscribe()
        idle()
    }

    // 1. HomeActivity and HomeFragment

    @Test
    fun homeHoldsOneHomeFragmentWithTheHomeWidgets() {
        val controller = controller()
        val home = controller.get()
        assertTrue(home.fragmentManager.findFragmentById(R.id.fl_root_layout) is HomeFragment)
        assertTrue(home.findViewById<View>(R.id.vpn_operation_button) is VPNOperationButton)
        assertTrue(home.findViewById<View>(R.id.vpn_connected_view) is VPNConnectedView)
        assertTrue(home.findViewById<View>(R.id.lets_pro_link_view) is LetsProLinkView)
        assertTrue(home.findViewById<View>(R.id.home_banner_view) is HomeBannerView)

        // Recreating must not add a second fragment, so the root holds one HomeFragment and one
        // child.
        val recreated = controller.recreate().get()
        assertEquals(1, recreated.fragmentManager.fragments.count { it is HomeFragment })
        assertEquals(1, recreated.findViewById<ViewGroup>(R.id.fl_root_layout).childCount)
    }

    @Test
    fun newUserRewardTipIsToastedFromTheStartAndFromNewIntents() {
        // An empty tip shows no toast; a new intent with a tip shows it, and so does a fresh
        // activity with a tip, for two toasts in all.
        val controller = controller("")
        assertEquals(0, ShadowToast.shownToastCount())
        controller.newIntent(Intent().putExtra("new_user_reward_tip", "Reward: 2 days"))
        assertEquals("Reward: 2 days", ShadowToast.getTextOfLatestToast())

        controller("Welcome gift")
        assertEquals("Welcome gift", ShadowToast.getTextOfLatestToast())
        assertEquals(2, ShadowToast.shownToastCount())
    }

    // 2. Connect and stop

    @Test
    fun connectAndStopPostEachStateAndDriveTheButtons() {
        // Registering before home is built means the very first state post is recorded.
        val recorder = BusRecorder().also { EventBus.getDefault().register(it) }
        val home = home()
        val button = home.findViewById<VPNOperationButton>(R.id.vpn_operation_button)
        val start = button.findViewById<View>(R.id.rl_dis_conn)
        val connected = home.findViewById<VPNConnectedView>(R.id.vpn_connected_view)
        assertEquals(View.GONE, connected.visibility)

        start.performClick()
        assertEquals(VPNStatus.CONNECTING, session.vpnState.status)
        assertFalse(start.isEnabled)
        // Progress moves 25 every 250 ms: 0 at the click, then 25, 50 and 75, and CONNECTED with
        // 100 at 1000 ms. The extra click at 250 ms posts nothing, as the event list shows.
        TestSupport.advance(250)
        start.performClick() // ignored while connecting
        TestSupport.advance(750)
        assertEquals(VPNStatus.CONNECTED, session.vpnState.status)
        // The button becomes INVISIBLE rather than GONE, so it keeps its layout space.
        assertEquals(View.INVISIBLE, button.visibility)
        assertEquals(View.VISIBLE, connected.visibility)
        assertEquals(home.getString(R.string.main_btn_stop), home.text(R.id.tv_show_vpn_state))

        connected.findViewById<View>(R.id.btn_disconnect_vpn).performClick()
        // Stopping follows the same 1000 ms steps but ends as STOPPED with progress 0, not 100.
        assertEquals(VPNStatus.STOPPING, session.vpnState.status)
        TestSupport.advance(1000)
        assertEquals(View.VISIBLE, button.visibility)
        assertTrue(start.isEnabled)
        assertEquals(View.GONE, connected.visibility)

        // Each state is written as previous>status:progress so the whole sequence compares as one
        // list.
        val states = recorder.events.filterIsInstance<VpnState>().map { "${it.previousStatus}>${it.status}:${it.progress}" }
        assertEquals(
            listOf(
                "STOPPED>CONNECTING:0", "CONNECTING>CONNECTING:25", "CONNECTING>CONNECTING:50",
                "CONNECTING>CONNECTING:75", "CONNECTING>CONNECTED:100",
                "CONNECTED>STOPPING:0", "STOPPING>STOPPING:25", "STOPPING>STOPPING:50",
                "STOPPING>STOPPING:75", "STOPPING>STOPPED:0",
            ),
            states
        )
    }

    // 3. VPNConnectedView

    @Test
    fun timeLeftCountsDownEachSecondAndTheConnectionStopsAtZero() {
        // With 3 s granted, the view shows 00:00:03 once connected at 1000 ms and then drops by
        // one per second. At 0, stopping begins, and STOPPED follows 1000 ms later.
        CountryManager.instance().setRemainingSeconds(3)
        val home = home()
        session.connect()
        TestSupport.advance(1000)
        assertEquals("00:00:03", home.text(R.id.tv_vpn_connected_time_left))
        TestSupport.advance(1000)
        assertEquals("00:00:02", home.text(R.id.tv_vpn_connected_time_left))
        TestSupport.advance(2000)
        assertEquals("00:00:00", home.text(R.id.tv_vpn_connected_time_left))
        assertEquals(VPNStatus.STOPPING, session.vpnState.status)
        TestSupport.advance(1000)
        assertEquals(VPNStatus.STOPPED, session.vpnState.status)
        assertEquals(View.GONE, home.findViewById<View>(R.id.vpn_connected_view).visibility)
    }

    @Test
    fun extendShowsTheRewardAdAndItsRewardAddsTheGrantedSeconds() {
        val home = home()
        session.connect()
        TestSupport.advance(1000)
        // Without config, a connection gets 1800 s, shown as 00:30:00.
        assertEquals("00:30:00", home.text(R.id.tv_vpn_connected_time_left))
        val extend = home.findViewById<View>(R.id.layout_vpn_extend_type_2)

        // The reward ad pays out at once and adds the 1800 granted seconds: 1800 + 1800 = 3600,
        // shown as 01:00:00.
        extend.performClick()
        idle()
        assertEquals(3600L, session.timeLeftSeconds())
        assertEquals("01:00:00", home.text(R.id.tv_vpn_connected_time_left))

        // With no fill there is no reward, and since the clock has not moved, the time stays at
        // 3600.
        MobileAds.setNoFill(true)
        extend.performClick()
        idle()
        assertEquals(3600L, session.timeLeftSeconds())
    }

    @Test
    fun extendTextShowsTheGrantedWholeMinutesAndFollowsTheConfig() {
        val home = home()
        assertEquals("+30 min", home.text(R.id.tv_vpn_extend_operation_type_2))
        // 659 s is shown as whole minutes: 659 / 60 = 10 with a remainder of 59, so "+10 min".
        ApiAgent.setConfig("""{"connect_seconds":659}""")
        ConfigManager.getInstance().fetchConfig().subscribe()
        idle()
        assertEquals("+10 min", home.text(R.id.tv_vpn_extend_operation_type_2))
    }

    @Test
    fun formatTimeLeftGivesHoursMinutesSeconds() {
        assertEquals("00:00:00", AppSession.formatTimeLeft(0))
        assertEquals("00:00:59", AppSession.formatTimeLeft(59))
        assertEquals("01:02:05", AppSession.formatTimeLeft(3725))
        // Negative values show as zero; 3725 = 3600 + 120 + 5, which gives 01:02:05.
        assertEquals("00:00:00", AppSession.formatTimeLeft(-5))
    }

    // 4. LetsProLinkView

    private fun openProDialog(home: HomeActivity): android.app.Dialog {
        home.findViewById<View>(R.id.layout_lets_pro_link).performClick()
        // The tapped link must leave a showing dialog as the latest one.
        return ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }
    }

    private fun handle(url: String) {
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = "store.Main" } }
        // This registers an activity that resolves ACTION_VIEW for the URL, so the link has a
        // target to start.
        shadowOf(TestSupport.app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)), info)
    }

    @Test
    fun proLinkOpensADialogThatRefuseCloses() {
        val home = home()
        val dialog = openProDialog(home)
        val text = { id: Int -> dialog.findViewById<TextView>(id).text.toString() }
        assertEquals(home.getString(R.string.lets_pro_link_dialog_title), text(R.id.title))
        assertEquals(home.getString(R.string.lets_pro_link_dialog_content), text(R.id.content))
        assertEquals(home.getString(R.string.lets_pro_link_dialog_button_refuse), text(R.id.left_btn))
        assertEquals(home.getString(R.string.lets_pro_link_dialog_button_accept), text(R.id.right_btn))
        dialog.findViewById<View>(R.id.left_btn).performClick()
        assertFalse(dialog.isShowing)
        assertNull(TestSupport.nextStartedIntent())
    }

    @Test
    fun proLinkAcceptOpensTheStoreLinkOfTheUsersCountry() {
        val home = home()
        val cnLink = home.getString(R.string.STORE_LINK_PRO_FOR_MAIN_BOTTOM_BANNER_CN)
        val link = home.getString(R.string.STORE_LINK_PRO_FOR_MAIN_BOTTOM_BANNER)
        // The country "cn" selects the CN store link.
        LetsBaseApplication.MK.encode("user_country", "cn")
        var dialog = openProDialog(home)
        dialog.findViewById<View>(R.id.right_btn).performClick()
        assertFalse(dialog.isShowing)
        // With no activity for the link, accept still closes the dialog but starts nothing.
        assertNull(TestSupport.nextStartedIntent()) // no app for the link

        handle(cnLink)
        handle(link)
        openProDialog(home).findViewById<View>(R.id.right_btn).performClick()
        val cn = TestSupport.nextStartedIntent()!!
        assertEquals(Intent.ACTION_VIEW, cn.action)
        assertEquals(cnLink, cn.dataString)

        // Any other country gets the default store link.
        LetsBaseApplication.MK.encode("user_country", "de")
        dialog = openProDialog(home)
        dialog.findViewById<View>(R.id.right_btn).performClick()
        assertFalse(dialog.isShowing)
        val other = TestSupport.nextStartedIntent()!!
        assertEquals(Intent.ACTION_VIEW, other.action)
        assertEquals(link, other.dataString)
    }

    // 5. HomeBannerView

    @Test
    fun homeBannerShowsTheConnectionsPositionAndDropsItsAdsInBetween() {
        // ids maps position names to ad unit ids; maindown is the disconnected position and
        // maindown-linked the connected one.
        useAds(""""maindown":"down","maindown-linked":"linked"""")
        val home = home()
        val first = home.bannerAd()!!
        assertEquals("down", first.adUnitId)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.banner_ads_view).visibility)
        assertEquals(View.GONE, home.findViewById<NativeAdsView>(R.id.native_ads_view).visibility)

        session.connect()
        // Connecting destroys the current ad at once, and the banner stays empty until the
        // connected state arrives 1000 ms later.
        assertTrue(first.isDestroyed)
        assertNull(home.bannerAd())
        TestSupport.advance(1000)
        idle()
        val linked = home.bannerAd()!!
        assertEquals("linked", linked.adUnitId)

        // Stopping destroys the linked ad, and once STOPPED the maindown ad loads again.
        session.stop()
        assertTrue(linked.isDestroyed)
        TestSupport.advance(1000)
        idle()
        assertEquals("down", home.bannerAd()!!.adUnitId)
    }

    @Test
    fun homeBannerIsHiddenWhileItsPositionHasNoConfig() {
        // There are no ids and only maindown-linked is enabled, so while disconnected both ad
        // views stay hidden.
        useAds("", """"maindown-linked":{"enabled":true}""")
        val home = home()
        assertEquals(View.GONE, home.findViewById<View>(R.id.banner_ads_view).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.native_ads_view).visibility)
        assertNull(home.bannerAd())

        session.connect()
        TestSupport.advance(1000)
        idle()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.banner_ads_view).visibility)
        // Once connected, the ad unit id is whatever AdsConfig gives for the position on the
        // default channel.
        assertEquals(AdsConfig.instance.getAdId(AdsShowTypes.MAIN_DOWN_LINKED, AdsFetchChannels.FETCH_CHANNEL_DEFAULT), home.bannerAd()!!.adUnitId)
    }

    @Test
    fun homeBannerReloadsWhenItsPositionsChange() {
        useAds(""""maindown":"down"""")
        val home = home()
        // A fetched config with a new id for maindown makes the banner reload with that id.
        fetchAds(""""maindown":"down2"""")
        val reloaded = home.bannerAd()!!
        assertEquals("down2", reloaded.adUnitId)

        // Adding an id for a different position keeps the same ad, and it is not destroyed.
        fetchAds(""""maindown":"down2","link-extend":"extend"""")
        assertSame(reloaded, home.bannerAd())
        assertFalse(reloaded.isDestroyed)
    }

    @Test
    fun debugRowShowsOnlyWithDebugSettings() {
        val home = home()
        assertEquals(View.GONE, home.findViewById<View>(R.id.ll_debug_operation).visibility)
        useDebugSettings()
        // A new view is built because the debug row reflects the settings that apply when the view
        // is created.
        val debugView = HomeBannerView(home)
        assertEquals(View.VISIBLE, debugView.findViewById<View>(R.id.ll_debug_operation).visibility)
        debugView.destroy()
    }

    companion object {
        /**
         * These three positions are enabled unless a test passes its own positions.
         */
        private const val POSITIONS = """"maindown":{"enabled":true},"maindown-linked":{"enabled":true},"link-extend":{"enabled":true}"""
    }
}

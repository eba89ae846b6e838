/*
 * Robolectric tests for the ads stack: LetsAdsManager's show and cache, the settings that
 * AdsConfig and ConfigManager fetch, the banner and native views, and the hot start of
 * HomeActivity through HotGuideActivity. Every test begins from TestSupport's reset process and
 * initialised app. Helpers run the main looper and collect emissions. MobileAds.setNoFill makes
 * loads fail with a no-fill error, which lets a test tell whether a shown ad came from the cache.
 */
package world.letsgo.booster.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.JsonParser
import com.valtavo.app.base.data.config.ConfigManager
import com.valtavo.app.core.util.ResTools
import com.valtavo.logic.core.ads.ADException
import com.valtavo.logic.core.ads.bean.AdsFetchChannels.*
import com.valtavo.logic.core.ads.bean.AdsShowStep
import com.valtavo.logic.core.ads.bean.AdsShowStep.*
import com.valtavo.logic.core.ads.bean.AdsShowTypes
import com.valtavo.logic.core.ads.bean.AdsShowTypes.*
import com.valtavo.logic.core.ads.bean.AdsShowWay
import com.valtavo.logic.core.ads.widgets.BannerAdsView
import com.valtavo.logic.core.ads.widgets.NativeAdsView
import com.valtavo.logic.core.config.AdsConfig
import com.valtavo.logic.core.pages.funtest.FunTestActivity
import com.valtavo.logic.core.pages.home.HomeBaseActivity
import falconapi.ApiAgent
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import proxy.ipc.data.CountryManager
import proxy.ipc.domain.ads.LetsAdsManager
import proxy.ipc.model.event.AdPositionChangedEvent
import proxy.ipc.model.event.VpnEventType
import world.letsgo.booster.android.free.R
import world.letsgo.booster.android.pages.guide.HotGuideActivity
import world.letsgo.booster.android.pages.home.HomeActivity
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdsTest {

    /**
     * A getter, so each use reads the current shared instance.
     */
    private val ads get() = LetsAdsManager.getInstance()

    @Before
    fun setUp() {
        TestSupport.resetProcessState()
        TestSupport.initApp()
    }

    /**
     * Runs every task queued on the main looper, where the ad work is scheduled.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Parses an AdsConfig from JSON text; tests assign it to AdsConfig.instance and bring back
     * loadDefault when needed.
     */
    private fun config(json: String) = AdsConfig.fromJson(JsonParser.parseString(json).asJsonObject)

    /**
     * Built and set up through to resumed; tests call it before any show that must reach the
     * screen.
     */
    private fun resumedActivity(): Activity = Robolectric.buildActivity(FunTestActivity::class.java).setup().get()

    /** showAd run to its end: the steps it emitted and its error. */
    private fun show(position: AdsShowTypes): Pair<List<AdsShowStep>, Throwable?> {
        val emitted = ArrayList<Pair<AdsShowTypes, AdsShowStep>>()
        var error: Throwable? = null
        var done = false
        // done is set by both the error callback and the completion callback, and settle is given
        // that flag; every collected step must carry the requested position.
        ads.showAd(position).subscribe({ emitted.add(it) }, { error = it; done = true }, { done = true })
        TestSupport.settle { done }
        assertTrue(emitted.all { it.first == position })
        return emitted.map { it.second } to error
    }

    /**
     * A show that ends without an ADException makes this cast throw and fails the test.
     */
    private fun failure(position: AdsShowTypes) = show(position).second as ADException

    /** The ad cache outlives a test; a show with no activity empties the position's entry. */
    private fun dropCached(position: AdsShowTypes) {
        TestSupport.app.setCurrentActivity(null)
        // The show fails with INNER_ERROR_NO_ACTIVITY after removing the entry; both callbacks are
        // empty because only the removal matters.
        ads.showAd(position).subscribe({}, {})
        idle()
    }

    /**
     * Puts the view in a full-width frame added to the activity's content, so the view has a
     * parent and layout params.
     */
    private fun <T : View> hostedIn(activity: Activity, view: T): T {
        val frame = FrameLayout(activity)
        activity.addContentView(frame, ViewGroup.LayoutParams(-1, -1))
        frame.addView(view, FrameLayout.LayoutParams(-1, -2))
        return view
    }

    // 1. LetsAdsManager.showAd

    @Test
    fun showAdEmitsStartAndFinishAndARewardForRewardFormats() {
        resumedActivity()
        // A start position yields only start and finish; LINK_EXTEND, a reward format, adds
        // REWARD_EARNED between them.
        assertEquals(listOf(START_SHOW, FINISH_SHOW) to null, show(OPEN_COLD_FIRST))
        assertEquals(listOf(START_SHOW, REWARD_EARNED, FINISH_SHOW) to null, show(LINK_EXTEND))
    }

    @Test
    fun showAdFailsWithADExceptions() {
        resumedActivity()
        // With no fill the load fails, so nothing is emitted and the error is a no-fill
        // ADException.
        MobileAds.setNoFill(true)
        val (steps, error) = show(LINK_EXTEND)
        assertTrue(steps.isEmpty() && (error as ADException).isNoFillError())

        MobileAds.setNoFill(false)
        // An empty id for link-extend fails before any load.
        AdsConfig.instance = config("""{"ids":{"link-extend":""}}""")
        assertEquals("INNER_ERROR_NO_AD_ID", failure(LINK_EXTEND).errorCode)

        AdsConfig.instance = AdsConfig.loadDefault()
        // The default config is back, but with no current activity the loaded ad cannot be shown.
        TestSupport.app.setCurrentActivity(null)
        assertEquals("INNER_ERROR_NO_ACTIVITY", failure(LINK_EXTEND).errorCode)
    }

    @Test
    fun aCachedStartAdIsShownFirstOnceWithinItsExpiry() {
        resumedActivity()
        // Preloads the cold-start positions, OPEN_COLD_FIRST among them.
        ads.startCacheForStart(true)
        idle()
        // With loads failing, the first show can succeed only from the cache; the second fails
        // because the first took the entry out.
        MobileAds.setNoFill(true)
        assertEquals(listOf(START_SHOW, FINISH_SHOW) to null, show(OPEN_COLD_FIRST))
        assertTrue(failure(OPEN_COLD_FIRST).isNoFillError())

        MobileAds.setNoFill(false)
        ads.startCacheForStart(true)
        idle()
        // Advancing by exactly the interstitial expiry makes the cached ad's age equal to it.
        // showAd keeps only ads strictly younger than the expiry, so the show reloads and fails on
        // no fill.
        ShadowSystemClock.advanceBy(Duration.ofMillis(AdsShowWay.INTERSTITIAL_STYLE_AD.getExpiryMilli()))
        MobileAds.setNoFill(true)
        assertTrue(failure(OPEN_COLD_FIRST).isNoFillError())
    }

    @Test
    fun disabledPositionsAreNotEnabledNorCached() {
        assertTrue(ads.isAdPositionEnabled(OPEN_COLD_FIRST))
        AdsConfig.instance = config("""{"positions":{"open-cold-first":{"enabled":false}}}""")
        assertFalse(ads.isAdPositionEnabled(OPEN_COLD_FIRST))

        // The cache outlives tests, so any earlier entry is cleared first. The failing show
        // afterwards proves that startCacheForStart skipped the disabled position, because showAd
        // itself does not check whether a position is enabled.
        dropCached(OPEN_COLD_FIRST)
        ads.startCacheForStart(true)
        idle()
        resumedActivity()
        MobileAds.setNoFill(true)
        assertTrue(failure(OPEN_COLD_FIRST).isNoFillError())
    }

    // 2. AdsConfig and ConfigManager

    @Test
    fun shippedConfigEnablesItsPositions() {
        val shipped = AdsConfig.instance
        val listed = setOf(OPEN_COLD_LINKED, OPEN_COLD_UNLINK, OPEN_COLD_FIRST, OPEN_HOT_LINKED,
            OPEN_HOT_UNLINK, OPEN_HOT_FIRST, LINK_EXTEND, MAIN_DOWN, MAIN_DOWN_LINKED)
        // Exactly the nine listed positions are enabled in the shipped config; the assertion
        // message names any position that differs.
        AdsShowTypes.values().forEach { assertEquals(it.name, it in listed, shipped.isEnabled(it)) }
        // MAIN_BOOST has no position entry at all, LINK_EXTEND is a reward format, and the shipped
        // threshold and cache duration are 300 and 8.
        assertNull(shipped.findAdPosition(MAIN_BOOST))
        assertEquals(AdsShowWay.REWARD_STYLE_AD, shipped.findAdPosition(LINK_EXTEND)!!.adFormat)
        assertEquals(300L, shipped.extendTimeThreshold())
        assertEquals(8L, LINK_EXTEND.getCacheDuration())
    }

    @Test
    fun adIdsComeByChannelKeyWithTheDefaultFallingBackToTheUnitId() {
        val shipped = AdsConfig.instance
        // The default channel falls back to the position's unit id, while the high channel has no
        // id.
        assertEquals(MAIN_DOWN.getAdUnitId(), shipped.getAdId(MAIN_DOWN, FETCH_CHANNEL_DEFAULT))
        assertNull(shipped.getAdId(MAIN_DOWN, FETCH_CHANNEL_HIGH))

        // Ids are keyed by the position key plus a channel suffix, as in maindown-h for the high
        // channel; the medium key is absent, so medium gives null. The cache_duration set here is
        // what LINK_EXTEND.getCacheDuration then reports.
        AdsConfig.instance = config(
            """{"positions":{"link-extend":{"enabled":true,"cache_duration":30}},
               "ids":{"maindown":"d-id","maindown-h":"h-id"}}"""
        )
        val set = AdsConfig.instance
        assertEquals("d-id", set.getAdId(MAIN_DOWN, FETCH_CHANNEL_DEFAULT))
        assertEquals("h-id", set.getAdId(MAIN_DOWN, FETCH_CHANNEL_HIGH))
        assertNull(set.getAdId(MAIN_DOWN, FETCH_CHANNEL_MEDIUM))
        assertEquals(30L, LINK_EXTEND.getCacheDuration())
    }

    @Test
    fun fetchedAdsConfigReplacesTheDefaultAndPostsChangedPositions() {
        val recorder = BusRecorder().also { EventBus.getDefault().register(it) }
        val shipped = AdsConfig.instance
        // Lists every enabled position except MAIN_DOWN, each still enabled, with LINK_EXTEND's
        // cache duration changed to 5.
        val positions = AdsShowTypes.values().filter { AdsConfig.instance.isEnabled(it) && it != MAIN_DOWN }
            .joinToString(",") { "\"${it.getKey()}\":{\"enabled\":true" + (if (it == LINK_EXTEND) ",\"cache_duration\":5}" else "}") }
        // Measured against the shipped config, this disables MAIN_DOWN, changes LINK_EXTEND's
        // cache duration, adds a high-channel id for OPEN_HOT_FIRST and lowers the threshold to
        // 60.
        ApiAgent.setConfig("""{"ads":{"extend_time_threshold":60,"positions":{$positions},"ids":{"open-hot-first-h":"h"}}}""")
        ConfigManager.getInstance().fetchConfig().subscribe()
        idle()

        assertNotSame(shipped, AdsConfig.instance)
        assertEquals(60L, AdsConfig.instance.extendTimeThreshold())
        assertFalse(AdsConfig.instance.isEnabled(MAIN_DOWN))
        // Exactly one AdPositionChangedEvent is expected per changed position, and none for the
        // positions left as they were.
        val changed = recorder.events.filterIsInstance<AdPositionChangedEvent>().map { it.adPosition }
        assertEquals(setOf(MAIN_DOWN, LINK_EXTEND, OPEN_HOT_FIRST), changed.toSet())
        assertEquals(3, changed.size)
    }

    @Test
    fun fetchedConnectSecondsChangeTheDurationAndPostOnlyAChange() {
        val recorder = BusRecorder().also { EventBus.getDefault().register(it) }
        // Two fetches of the same 600 seconds post one duration event between them, because the
        // second finds the value already stored.
        ApiAgent.setConfig("""{"connect_seconds":600}""")
        ConfigManager.getInstance().fetchConfig().subscribe()
        ConfigManager.getInstance().fetchConfig().subscribe()
        idle()
        assertEquals(600L, CountryManager.instance().remainingSeconds())
        assertEquals(listOf(VpnEventType.ON_VPN_CONNECT_DURATION_CONFIG_CHANGED), recorder.events.map { it.type })
    }

    // 3. BannerAdsView

    @Test
    fun bannerLoadsTheDefaultChannelIdOnceUntilReset() {
        // MAIN_DOWN and MAIN_DOWN_LINKED share one id, which lets the test tell a change of type
        // from a change of id.
        AdsConfig.instance = config("""{"ids":{"maindown":"d-id","maindown-linked":"d-id","maindown-h":"h-id"}}""")
        val activity = resumedActivity()
        val banner = hostedIn(activity, BannerAdsView(activity))
        banner.loadAd(MAIN_DOWN, null, null)
        // The ad view is added only after the main looper runs.
        assertEquals(0, banner.childCount)
        idle()
        val first = banner.getChildAt(0) as AdManagerAdView
        assertEquals("d-id", first.adUnitId)
        // Without a desired size, MAIN_DOWN uses the medium rectangle.
        assertSame(AdSize.MEDIUM_RECTANGLE, first.getAdSizes().single())

        banner.loadAd(MAIN_DOWN, 450, 400) // same type and id
        idle()
        // The same type and id keep the existing view, even with a new size.
        assertSame(first, banner.getChildAt(0))

        banner.loadAd(MAIN_DOWN_LINKED, null, null) // same id, another type
        idle()
        val second = banner.getChildAt(0)
        assertNotSame(first, second)
        // A new type replaces the view and destroys the old one.
        assertTrue(first.isDestroyed)

        // After resetAd, the same call loads a new view.
        banner.resetAd()
        banner.loadAd(MAIN_DOWN_LINKED, null, null)
        idle()
        assertNotSame(second, banner.getChildAt(0))
        assertEquals("d-id", (banner.getChildAt(0) as AdManagerAdView).adUnitId)
    }

    @Test
    fun fixedBannerIsScaledToTheDesiredWidthAndAdaptiveBannerFitsTheWidth() {
        val activity = resumedActivity()
        val banner = hostedIn(activity, BannerAdsView(activity))
        banner.loadAd(MAIN_DOWN, 450, 400)
        idle()
        val fixed = banner.getChildAt(0) as AdManagerAdView
        // The fixed ad is laid out 300 dp wide and scaled to the desired 450 px, so scaleX is 450
        // divided by that width in pixels; the banner takes the desired 400 px height.
        val width300 = ResTools.dpToPx(activity, 300f)
        assertEquals(width300.toInt(), fixed.layoutParams.width)
        assertEquals(450f / width300, fixed.scaleX, 1e-4f)
        assertEquals(400, banner.layoutParams.height)

        val adaptive = hostedIn(activity, BannerAdsView(activity))
        // MAIN_ADP is adaptive, sized to the screen width in dp.
        adaptive.loadAd(MAIN_ADP, null, null)
        idle()
        val ad = adaptive.getChildAt(0) as AdView
        assertEquals(activity.resources.configuration.screenWidthDp, ad.getAdSize()!!.width)
    }

    @Test
    fun bannerLifecycleReachesTheAdViewAndLoadFailuresAreLogged() {
        val activity = resumedActivity()
        val banner = hostedIn(activity, BannerAdsView(activity))
        banner.loadAd(MAIN_ADP, null, null)
        idle()
        val ad = banner.getChildAt(0) as AdView
        // Pause, resume and destroy are passed on to the ad view, and destroy also removes it.
        banner.onPause()
        assertTrue(ad.isPaused)
        banner.onResume()
        assertFalse(ad.isPaused)
        banner.onDestroy()
        assertTrue(ad.isDestroyed)
        assertEquals(0, banner.childCount)

        MobileAds.setNoFill(true)
        banner.resetAd()
        banner.loadAd(MAIN_DOWN, null, null)
        idle()
        // With no fill, the banner logs an error under its class tag carrying the no-fill
        // ADException.
        val failure = ShadowLog.getLogsForTag("BannerAdsView").last { it.type == Log.ERROR }
        assertTrue(failure.msg.contains("onAdFailedToLoad"))
        assertTrue((failure.throwable as ADException).isNoFillError())
    }

    // 4. NativeAdsView

    private fun nativeView(): NativeAdsView {
        val activity = resumedActivity()
        val view = hostedIn(activity, NativeAdsView(activity))
        // A native view stays hidden until an ad arrives.
        assertEquals(View.GONE, view.visibility)
        view.loadAd(MAIN_DOWN_NATIVE, null, null)
        idle()
        return view
    }

    @Test
    fun nativeAdShowsThroughTheTemplateAndReportsItsPaidEvent() {
        val view = nativeView()
        assertEquals(View.VISIBLE, view.visibility)
        val template = view.findViewById<TemplateView>(R.id.native_ad_template_view)
        // The template shows the very ad that LetsAdsManager kept for the position.
        assertSame(ads.getNativeAdItem(MAIN_DOWN_NATIVE)!!.ad, template.getNativeAd())
        // Exactly one Ad_Paid_Event is logged, naming the position key and the unit id.
        val paid = FirebaseAnalytics.getInstance(TestSupport.app).loggedEvents.single { it.first == "Ad_Paid_Event" }.second!!
        assertEquals("maindown-native", paid.getString("adPosition"))
        assertEquals(MAIN_DOWN_NATIVE.getAdUnitId(), paid.getString("adId"))
    }

    @Test
    fun nativeAdStaysHiddenWithoutFill() {
        MobileAds.setNoFill(true)
        assertEquals(View.GONE, nativeView().visibility)
    }

    @Test
    fun customFormatAdShowsItsTextsAndImageOrVideo() {
        // Makes the loader return the custom format, so the view receives a NativeCustomFormatAd.
        AdLoader.setServeCustomFormat(true)
        val view = nativeView()
        var ad = ads.getNativeAdItem(MAIN_DOWN_NATIVE)!!.ad as NativeCustomFormatAd
        assertEquals(ad.getText("Headline"), view.findViewById<TextView>(R.id.headline_text_view).text.toString())
        assertEquals(ad.getText("Caption"), view.findViewById<TextView>(R.id.caption_text_view).text.toString())
        // Clicking the image in the media placeholder reports the MainImage asset as clicked.
        view.findViewById<ViewGroup>(R.id.media_placeholder).getChildAt(0).performClick()
        assertEquals(listOf("MainImage"), ad.clickedAssets)

        // With video served, the placeholder holds the ad's video media view and nothing else.
        AdLoader.setServeVideo(true)
        view.resetAd()
        view.loadAd(MAIN_DOWN_NATIVE, null, null)
        idle()
        ad = ads.getNativeAdItem(MAIN_DOWN_NATIVE)!!.ad as NativeCustomFormatAd
        val media = view.findViewById<ViewGroup>(R.id.media_placeholder)
        assertEquals(listOf(ad.getVideoMediaView()), (0 until media.childCount).map { media.getChildAt(it) })
    }

    // 5. Hot start

    private fun hotGuideResult(intent: Intent = Intent(TestSupport.app, HotGuideActivity::class.java)): HotGuideActivity {
        // Waits until the splash finishes, then checks that it returned RESULT_OK with result set
        // to true.
        val hot = Robolectric.buildActivity(HotGuideActivity::class.java, intent).setup().get()
        TestSupport.settle { hot.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(hot).resultCode)
        assertTrue(shadowOf(hot).resultIntent.getBooleanExtra("result", false))
        return hot
    }

    private fun hotLog() = ShadowLog.getLogsForTag("HotGuideActivity").map { it.msg }

    @Test
    fun backFromBackgroundShowsTheHotAdAndRefreshesHome() {
        useDebugSettings()
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        val banner = home.findViewById<BannerAdsView>(R.id.banner_ads_view)
        TestSupport.settle { banner.childCount > 0 }
        val before = banner.getChildAt(0) as AdManagerAdView
        // A pause and resume alone starts nothing; only a stop followed by a restart counts as a
        // return from the background.
        controller.pause().resume()
        assertNull(shadowOf(home).nextStartedActivityForResult)

        controller.pause().stop()
        controller.restart().resume()
        // The return starts HotGuideActivity for a result with REQUEST_HOT_START.
        val request = shadowOf(home).nextStartedActivityForResult
        assertEquals(HomeBaseActivity.REQUEST_HOT_START, request.requestCode)
        assertEquals(HotGuideActivity::class.java.name, request.intent.component!!.className)

        val hot = hotGuideResult(request.intent)
        // The splash logs that OPEN_HOT_FIRST loaded, showed and finished.
        assertTrue(hotLog().any { it.endsWith("OPEN_HOT_FIRST: fetch success and start show") })
        assertTrue(hotLog().any { it.endsWith("OPEN_HOT_FIRST: show finish and enter next page") })

        // Delivering the splash's result to home reloads the banner: the old view is destroyed and
        // a live new one takes its place.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(hot).resultIntent)
        TestSupport.settle { banner.childCount > 0 && banner.getChildAt(0) !== before }
        assertTrue(before.isDestroyed)
        assertFalse((banner.getChildAt(0) as AdManagerAdView).isDestroyed)
    }

    @Test
    fun hotSplashFinishesOkWhenItsAdIsDisabledOrNotFilled() {
        useDebugSettings()
        // A disabled position still lets the splash finish OK, logging that no ad was set.
        AdsConfig.instance = config("""{"positions":{"open-hot-first":{"enabled":false}}}""")
        hotGuideResult()
        assertTrue(hotLog().any { it.endsWith("OPEN_HOT_FIRST show failed, no ad set, enter next page") })

        AdsConfig.instance = AdsConfig.loadDefault()
        // The cache may still hold OPEN_HOT_FIRST from earlier, so it is emptied before no fill
        // makes the load fail; the log then carries the SDK's no-fill message.
        dropCached(OPEN_HOT_FIRST)
        MobileAds.setNoFill(true)
        hotGuideResult()
        assertTrue(hotLog().any { it.contains("OPEN_HOT_FIRST show failed, enter next page: No fill.") })
    }
}

/*
 * Shows a home-screen ad in either a banner view or a native view, picking the ad slot from the
 * VPN state. That slot is MAIN_DOWN_LINKED while connected and MAIN_DOWN otherwise. refreshAds
 * resets both views and calls refreshBannerAd, which reads the slot's configured format to choose
 * which view loads. The view registers itself on the default EventBus when it is built, and
 * reloads on VPN-status and ad-position events. The host must forward resume and pause, and must
 * call destroy to unregister. In debug builds, buttons set adPosition as a manual override that
 * blocks refreshAds until it is reset.
 */
package com.valtavo.logic.core.pages.home.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import app.vpn.core.main.R
import com.valtavo.app.base.util.LogRecorder
import com.valtavo.logic.core.ads.bean.AdsShowTypes
import com.valtavo.logic.core.ads.bean.AdsShowWay
import com.valtavo.logic.core.ads.widgets.BannerAdsView
import com.valtavo.logic.core.ads.widgets.NativeAdsView
import com.valtavo.logic.core.application.LetsBaseApplication
import com.valtavo.logic.core.proxy.VPNStatus
import lib.shared.app.base.util.ApiLogger
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import proxy.ipc.domain.ads.LetsAdsManager
import proxy.ipc.domain.session.AppSession
import proxy.ipc.model.event.AdPositionChangedEvent
import proxy.ipc.model.event.VpnEvent
import proxy.ipc.model.event.VpnEventType
import proxy.ipc.model.event.VpnState

class HomeBannerView : LinearLayout, View.OnClickListener {

    /**
     * Null unless a debug button set it; while it is non-null, refreshAds returns early and VPN
     * events stop choosing the slot.
     */
    private var adPosition: AdsShowTypes? = null

    /**
     * Set once in initView; every use goes through safe calls.
     */
    private var childViews: ChildViews? = null

    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        initView(context)
    }


    private fun initView(context: Context) {

        val inflate = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with no parent, so layout params from the XML root are not applied; they are
        // set explicitly before addView.
        val rootView = inflate.inflate(R.layout.layout_home_banner, null)
        this.childViews = ChildViews(
            rootView.findViewById(R.id.banner_ads_view),
            rootView.findViewById(R.id.native_ads_view)
        )

        val layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        rootView.layoutParams = layoutParams
        addView(rootView)

        findViewById<LinearLayout>(R.id.ll_debug_operation).visibility =
            if (LetsBaseApplication.INSTANCE.getSettings().isDebug) View.VISIBLE else View.GONE

        // Debug buttons: switch between the two home ad positions
        findViewById<Button>(R.id.btn_transfer).setOnClickListener {
            // Toggles the override. If it is null or MAIN_DOWN, the result is MAIN_DOWN_LINKED;
            // any other value gives MAIN_DOWN. So from null, the first press gives
            // MAIN_DOWN_LINKED and the second gives MAIN_DOWN.
            val newAdPosition = adPosition?.let {
                if (it == AdsShowTypes.MAIN_DOWN) {
                    AdsShowTypes.MAIN_DOWN_LINKED
                } else {
                    AdsShowTypes.MAIN_DOWN
                }
            } ?: AdsShowTypes.MAIN_DOWN_LINKED
            adPosition = newAdPosition
            adPosition?.let {
                Toast.makeText(context, "transfer adPosition=${it}", Toast.LENGTH_SHORT)
                    .show()

                childViews?.bannerAdsView?.resetAd()
                childViews?.nativeAdsView?.resetAd()
                // Calls refreshBannerAd directly because refreshAds would return early now that
                // the override is set.
                refreshBannerAd(it)
            }
        }
        findViewById<Button>(R.id.btn_refresh_ad).setOnClickListener {
            // Reloads the current override, defaulting to MAIN_DOWN_LINKED, and stores it, so
            // later VPN events no longer pick the slot.
            val adPosition = adPosition ?: AdsShowTypes.MAIN_DOWN_LINKED
            this.adPosition = adPosition
            adPosition.let {
                Toast.makeText(context, "refresh adPosition=${it}", Toast.LENGTH_SHORT).show()

                childViews?.bannerAdsView?.resetAd()
                childViews?.nativeAdsView?.resetAd()
                refreshBannerAd(it)
            }
        }
        findViewById<Button>(R.id.btn_reset).setOnClickListener {
            Toast.makeText(context, "reset to logic check", Toast.LENGTH_SHORT).show()

            // The override must be cleared first; otherwise refreshAds would return immediately.
            adPosition = null
            refreshAds()
        }

        // The default bus keeps a reference to this view until destroy unregisters it.
        EventBus.getDefault().register(this)
    }

    fun destroy() {
        childViews?.bannerAdsView?.onDestroy()
        childViews?.nativeAdsView?.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    fun resume() {
        childViews?.bannerAdsView?.onResume()
        childViews?.nativeAdsView?.onResume()
    }

    fun pause() {
        childViews?.bannerAdsView?.onPause()
        childViews?.nativeAdsView?.onPause()
    }

    fun refreshAds() {
        // 手动设置广告位，调试模式下，不通过逻辑刷新
        if (adPosition != null) return

        childViews?.bannerAdsView?.resetAd()
        childViews?.nativeAdsView?.resetAd()

        // For example, status CONNECTED selects MAIN_DOWN_LINKED, and STOPPED selects MAIN_DOWN.
        val adPosition = if (AppSession.instance.vpnState.status == VPNStatus.CONNECTED) {
            AdsShowTypes.MAIN_DOWN_LINKED
        } else AdsShowTypes.MAIN_DOWN

        refreshBannerAd(adPosition)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
        }
    }

    /**
     * Delivered on the main thread, so the handlers can change view visibility directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(it: VpnEvent) {
        when (it.type) {
            // A STOPPED event refreshes even when previousStatus is also STOPPED. A refresh still
            // does nothing while the debug override is set, whereas the destroy branch runs
            // regardless.
            VpnEventType.ON_VPN_STATUS_CHANGED -> {
                // The cast assumes this event type always carries a VpnState; any other class
                // throws ClassCastException.
                it as VpnState
                // Reload once connected or stopped; otherwise drop the current ads
                if ((it.previousStatus != it.status && it.status == VPNStatus.CONNECTED) || it.status == VPNStatus.STOPPED) {
                    refreshAds()
                } else {
                    // A repeated CONNECTED event, where previousStatus equals status, also lands
                    // here and drops the ads without reloading them.
                    childViews?.bannerAdsView?.onDestroy()
                    childViews?.nativeAdsView?.onDestroy()
                }
            }
            VpnEventType.ON_AD_POSITION_DATA_CHANGED -> {
                it as AdPositionChangedEvent
                // Only changes to the two home slots trigger a reload; events for other positions
                // are ignored.
                if (it.adPosition == AdsShowTypes.MAIN_DOWN || it.adPosition == AdsShowTypes.MAIN_DOWN_LINKED) {
                    refreshAds()
                }
            }
            else -> {}
        }
    }

    private fun refreshBannerAd(adPosition: AdsShowTypes) {
        // A null config means the slot is not configured, and both views are then hidden.
        val adPositionConfig = LetsAdsManager.getInstance().getAdsConfigDefault().findAdPosition(adPosition)
        val message = "HomeBannerView refreshHomeBannerAd: adPosition=${adPosition}"
        ApiLogger.log("HomeBannerView", message)
        LogRecorder.log(message)

        if (adPositionConfig == null) {
            childViews?.bannerAdsView?.visibility = View.GONE
            childViews?.nativeAdsView?.visibility = View.GONE
            return
        }

        // Banner and adaptive-banner formats load into the banner view, and the native format
        // loads into the native view. Any other format leaves both views' visibility and content
        // unchanged.
        when (adPositionConfig.adFormat) {
            AdsShowWay.BANNER_STYLE_AD, AdsShowWay.BANNER_ADAPTIVE_STYLE_AD -> {
                childViews?.bannerAdsView?.visibility = View.VISIBLE
                childViews?.nativeAdsView?.visibility = View.GONE

                // onDestroy runs before every loadAd, so each reload starts from the same teardown
                // that destroy performs.
                childViews?.bannerAdsView?.onDestroy()
                childViews?.bannerAdsView?.loadAd(adPosition, null, null)
            }
            AdsShowWay.NATIVE_STYLE_AD -> {
                childViews?.bannerAdsView?.visibility = View.GONE
                childViews?.nativeAdsView?.visibility = View.VISIBLE

                childViews?.nativeAdsView?.onDestroy()
                childViews?.nativeAdsView?.loadAd(adPosition, null, null)
            }
            else -> {}
        }
    }

    /**
     * Both properties are non-null, so construction throws if either id is missing from the
     * inflated layout.
     */
    private data class ChildViews(val bannerAdsView: BannerAdsView, val nativeAdsView: NativeAdsView)
}

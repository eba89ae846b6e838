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
import app.vpn.core.main.data.event.AdPositionChangedEvent
import app.vpn.core.main.data.event.EventCode
import app.vpn.core.main.data.event.MessageEvent
import app.vpn.core.main.data.event.VpnState
import app.ads.manager.AdsManager
import app.vpn.core.main.logic.vpn.AppSession
import app.vpn.core.main.utils.ApiLogger
import app.vpn.core.main.utils.ErrorLogger
import com.valtavo.logic.core.application.LetsBaseApplication
import com.valtavo.logic.core.bean.VPNStatus
import com.valtavo.logic.core.bean.ads.enums.AdFormat
import com.valtavo.logic.core.bean.ads.enums.AdPosition
import com.valtavo.logic.core.pages.widgets.BannerAdsView
import com.valtavo.logic.core.pages.widgets.NativeAdsView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Shows one home ad, as a banner or a native ad depending on the configured format, and picks the
 * position from VPN status.
 */
class HomeBannerView : LinearLayout, View.OnClickListener {

    private var adPosition: AdPosition? = null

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
        // Inflated without a parent, so the layout params are set by hand before adding.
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
            if (LetsBaseApplication.appInstance.settings.isDebug) View.VISIBLE else View.GONE

        // Debug buttons: switch between the two home ad positions
        findViewById<Button>(R.id.btn_transfer).setOnClickListener {
            // Toggles between the two positions; the first press, from null, picks
            // MAIN_DOWN_LINKED.
            val newAdPosition = adPosition?.let {
                if (it == AdPosition.MAIN_DOWN) {
                    AdPosition.MAIN_DOWN_LINKED
                } else {
                    AdPosition.MAIN_DOWN
                }
            } ?: AdPosition.MAIN_DOWN_LINKED
            adPosition = newAdPosition
            adPosition?.let {
                Toast.makeText(context, "transfer adPosition=${it}", Toast.LENGTH_SHORT)
                    .show()

                childViews?.banner_ads_view?.resetAd()
                childViews?.native_ads_view?.resetAd()
                refreshBannerAd(it)
            }
        }
        findViewById<Button>(R.id.btn_refresh_ad).setOnClickListener {
            val adPosition = adPosition ?: AdPosition.MAIN_DOWN_LINKED
            this.adPosition = adPosition
            adPosition.let {
                Toast.makeText(context, "refresh adPosition=${it}", Toast.LENGTH_SHORT).show()

                childViews?.banner_ads_view?.resetAd()
                childViews?.native_ads_view?.resetAd()
                refreshBannerAd(it)
            }
        }
        findViewById<Button>(R.id.btn_reset).setOnClickListener {
            Toast.makeText(context, "reset to logic check", Toast.LENGTH_SHORT).show()

            // Clearing the manual position lets refreshAds choose by VPN status again.
            adPosition = null
            refreshAds()
        }

        // Balanced only by destroy(); the owner must call it, or the bus keeps a reference to this
        // view.
        EventBus.getDefault().register(this)
    }

    fun destroy() {
        childViews?.banner_ads_view?.destroyAd()
        childViews?.native_ads_view?.destroyAd()
        EventBus.getDefault().unregister(this)
    }

    fun resume() {
        childViews?.banner_ads_view?.resumeAd()
        childViews?.native_ads_view?.resumeAd()
    }

    fun pause() {
        childViews?.banner_ads_view?.pauseAd()
        childViews?.native_ads_view?.pauseAd()
    }

    fun refreshAds() {
        // 手动设置广告位，调试模式下，不通过逻辑刷新
        if (adPosition != null) return

        childViews?.banner_ads_view?.resetAd()
        childViews?.native_ads_view?.resetAd()

        // Any status other than CONNECTED, including connecting, uses MAIN_DOWN.
        val adPosition = if (AppSession.appInstance.getVpnLogic().vpnStatus == VPNStatus.CONNECTED) {
            AdPosition.MAIN_DOWN_LINKED
        } else AdPosition.MAIN_DOWN

        refreshBannerAd(adPosition)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(it: MessageEvent) {
        when (it.getEventCode()) {
            EventCode.ON_VPN_STATUS_CHANGED -> {
                it as VpnState
                // Reload once connected or stopped; otherwise drop the current ads
                if ((it.lastState != it.currentState && it.currentState == VPNStatus.CONNECTED) || it.currentState == VPNStatus.STOPPED) {
                    refreshAds()
                } else {
                    // A repeated CONNECTED event, where lastState equals currentState, also lands
                    // here and drops the ads without reloading them.
                    childViews?.banner_ads_view?.destroyAd()
                    childViews?.native_ads_view?.destroyAd()
                }
            }
            EventCode.ON_AD_POSITION_DATA_CHANGED -> {
                it as AdPositionChangedEvent
                // Config changes for other positions do not affect this view.
                if (it.adPosition == AdPosition.MAIN_DOWN || it.adPosition == AdPosition.MAIN_DOWN_LINKED) {
                    refreshAds()
                }
            }
        }
    }

    private fun refreshBannerAd(adPosition: AdPosition) {
        val adPositionConfig = AdsManager.getInstance().getAdsConfigDefault().adPositionConfigs.findAdPosition(adPosition)
        val message = "HomeBannerView refreshHomeBannerAd: adPosition=${adPosition}"
        ApiLogger.i("HomeBannerView", message)
        ErrorLogger.i(message)

        // With no config for the position, both views are hidden rather than showing a stale ad.
        if (adPositionConfig == null) {
            childViews?.banner_ads_view?.visibility = View.GONE
            childViews?.native_ads_view?.visibility = View.GONE
            return
        }

        // Any other format leaves visibility and loaded ads unchanged.
        when (adPositionConfig.adFormat) {
            AdFormat.BANNER_STYLE_AD, AdFormat.BANNER_ADAPTIVE_STYLE_AD -> {
                childViews?.banner_ads_view?.visibility = View.VISIBLE
                childViews?.native_ads_view?.visibility = View.GONE

                // Drop the previous banner before loading, so two ads are never held at once.
                childViews?.banner_ads_view?.destroyAd()
                childViews?.banner_ads_view?.loadAd(adPosition, null, null)
            }
            AdFormat.NATIVE_STYLE_AD -> {
                childViews?.banner_ads_view?.visibility = View.GONE
                childViews?.native_ads_view?.visibility = View.VISIBLE

                childViews?.native_ads_view?.destroyAd()
                childViews?.native_ads_view?.loadAd(adPosition, false, null, null)
            }
        }
    }

    private data class ChildViews(val banner_ads_view: BannerAdsView, val native_ads_view: NativeAdsView)
}

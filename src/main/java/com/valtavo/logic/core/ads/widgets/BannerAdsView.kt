/*
 * Shows one Google Mobile Ads banner inside this LinearLayout, picking its kind from the show way
 * of an AdsShowTypes. loadAd looks up the default-channel ad id and waits for
 * LetsAdsManager.initAds on the main thread. startShow then replaces any earlier ad with either a
 * medium-rectangle AdManagerAdView or an anchored adaptive AdView. The last accepted id and show
 * type are kept so repeated calls are dropped until resetAd clears them. The host must forward
 * onPause, onResume and onDestroy, which act on whichever ad view is held, and one
 * BannerAdListener logs every ad event with the fields stored at that moment.
 */
package com.valtavo.logic.core.ads.widgets

import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.common.base.Strings
import com.valtavo.app.base.util.LogRecorder
import com.valtavo.app.base.util.LogUtil
import com.valtavo.app.core.ads.AdErrorConverter
import com.valtavo.app.core.util.ResTools
import com.valtavo.logic.core.ads.ADException
import com.valtavo.logic.core.ads.bean.AdsFetchChannels
import com.valtavo.logic.core.ads.bean.AdsShowTypes
import com.valtavo.logic.core.ads.bean.AdsShowWay
import com.valtavo.logic.core.application.LetsBaseApplication
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import proxy.ipc.domain.ads.LetsAdsManager

class BannerAdsView : LinearLayout {

    /**
     * At most one of adManagerView and adView is set at a time, because startShow destroys and
     * nulls both before it creates the new one.
     */
    private var adManagerView: AdManagerAdView? = null
    private var adView: AdView? = null
    private var adsShowTypes: AdsShowTypes? = null
    private var adId: String? = null
    /**
     * Subscription of the pending initAds call. It is replaced on each accepted loadAd and
     * disposed in onDestroy.
     */
    private var fetchDisposable: Disposable? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    private fun init() {}

    /**
     * Picks the width in dp for the anchored adaptive size: the view's own width if it is
     * non-zero, else the full display width. Example: before layout the width is 0, so a 1080 px
     * display at density 2.75 gives 1080 / 2.75 = 392 dp; once the view is laid out at 720 px, the
     * same density gives 261 dp.
     */
    private fun computeAdaptiveSize(context: Context): AdSize {
        var adWidthPix: Int
        val density: Float
        val adWidthDp: Int
        // From API 30 the view's display gives the real metrics; older levels read the window
        // manager's default display instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            val displayMetrics: DisplayMetrics = display.let { display ->
                val dm = DisplayMetrics()
                display.getRealMetrics(dm)
                dm
            }
            adWidthPix = displayMetrics.widthPixels
            density = this.getResources().displayMetrics.density
            adWidthDp = (adWidthPix / density).toInt()
        } else {
            val wMgr = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val d = wMgr.defaultDisplay
            adWidthPix = DisplayMetrics().let { displayMetrics ->
                d.getMetrics(displayMetrics)
                displayMetrics.widthPixels
            }
            density = this.getResources().displayMetrics.density
            adWidthDp = (adWidthPix / density).toInt()
        }
        val adWidth = if ((width / density).toInt() != 0) (width / density).toInt() else adWidthDp
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth)
    }

    fun onPause() {
        val msg = "ad monitor [show]: [BannerAdsView] [onPause] adsShowTypes=$adsShowTypes adId=$adId"
        LogUtil.d(TAG, msg)
        LogRecorder.log(msg)
        adManagerView?.pause()
        adView?.pause()
    }

    fun onResume() {
        val msg = "BannerAdsView AdManagerAdView onResume"
        LogUtil.d(TAG, msg)
        LogRecorder.log(msg)
        adManagerView?.resume()
        adView?.resume()
    }

    fun onDestroy() {
        val msg = "ad monitor [show]: [BannerAdsView] [onDestroy] adsShowTypes=$adsShowTypes adId=$adId"
        LogUtil.d(TAG, msg)
        LogRecorder.log(msg)
        // Disposing first stops a pending initAds success from calling startShow on a torn-down
        // view. The stored id and show type are not cleared here, so a later loadAd with the same
        // values is still dropped unless resetAd is called.
        fetchDisposable?.dispose()
        fetchDisposable = null
        removeAllViews()
        adManagerView?.destroy()
        adManagerView = null
        adView?.destroy()
        adView = null
    }

    /**
     * Runs on the main thread through loadAd's observeOn. A show way other than the two banner
     * ways does nothing and leaves the earlier ad in place.
     */
    private fun startShow(
        adsShowTypes: AdsShowTypes,
        adId: String,
        desiredWidth: Int?,
        desiredHeight: Int?
    ) {
        val startMsg = "ad monitor [show]: [BannerAdsView] [start] adsShowTypes=$adsShowTypes adId=$adId"
        LogUtil.d(TAG, startMsg)
        LogRecorder.log(startMsg)
        when (adsShowTypes.getShowWay()) {
            AdsShowWay.BANNER_STYLE_AD -> {
                // Both earlier ads are destroyed first, so only the new one stays alive and
                // receives pause, resume and destroy.
                adManagerView?.destroy()
                adManagerView = null
                adView?.destroy()
                adView = null
                // The ad is built on the application context, not on this view's context.
                val ad = AdManagerAdView(LetsBaseApplication.INSTANCE)
                if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT) {  // 19
                    ad.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                }
                ad.adUnitId = adId
                // With both sizes given, the ad is laid out at a fixed 300x250 dp and scaled from
                // its top-left corner by the width ratio on both axes, which keeps its shape.
                // Example: at density 3 the layout is 900 px wide, so a desiredWidth of 600 px
                // gives a scale of 600/900 = 0.667 and the ad draws at about 600x500 px.
                if (desiredWidth != null && desiredHeight != null) {
                    val replacementWidth = ResTools.dpToPx(ad.context, 300f)
                    val replacementHeight = ResTools.dpToPx(ad.context, 250f)
                    ad.layoutParams = LayoutParams(replacementWidth.toInt(), replacementHeight.toInt())
                    ad.scaleX = desiredWidth.toFloat() / replacementWidth.toFloat()
                    ad.scaleY = desiredWidth.toFloat() / replacementWidth.toFloat()
                    ad.pivotX = 0f
                    ad.pivotY = 0f
                    removeAllViews()
                    addView(ad)
                    // Reads this view's own layout params, so they must already exist, either from
                    // a parent or set earlier. Only their height is changed, to desiredHeight.
                    val parentRealLayoutParams = layoutParams
                    parentRealLayoutParams.height = desiredHeight
                    layoutParams = parentRealLayoutParams
                } else {
                    // Reached when at most one size is given. A missing width fills the parent and
                    // a missing height wraps the content.
                    val desiredRealWidth = desiredWidth ?: ViewGroup.LayoutParams.MATCH_PARENT
                    val desiredRealHeight = desiredHeight ?: ViewGroup.LayoutParams.WRAP_CONTENT
                    ad.layoutParams = LayoutParams(desiredRealWidth, desiredRealHeight)
                    removeAllViews()
                    addView(ad)
                }
                // The requested size is always MEDIUM_RECTANGLE in this branch, whatever layout
                // size was chosen above.
                ad.setAdSizes(AdSize.MEDIUM_RECTANGLE)
                ad.adListener = adListener
                val adRequest = AdManagerAdRequest.Builder().build()
                ad.loadAd(adRequest)
                adManagerView = ad
            }
            AdsShowWay.BANNER_ADAPTIVE_STYLE_AD -> {
                adManagerView?.destroy()
                adManagerView = null
                adView?.destroy()
                adView = null
                val ad = AdView(LetsBaseApplication.INSTANCE)
                if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT) {
                    ad.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                }
                ad.adUnitId = adId
                ad.layoutParams =
                    LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                removeAllViews()
                addView(ad)
                // Computed after the ad is added, from this view's current width. The ad's context
                // is used only for display metrics on older API levels.
                val adSize = computeAdaptiveSize(ad.context)
                ad.setAdSize(adSize)
                ad.adListener = adListener
                val adRequest = AdManagerAdRequest.Builder().build()
                ad.loadAd(adRequest)
                adView = ad
            }
            else -> {
            }
        }
    }

    /**
     * The same listener instance serves every ad this view creates. Its logs read adsShowTypes and
     * adId when the callback fires, so they show whatever loadAd last stored.
     */
    val adListener: AdListener = BannerAdListener()

    private inner class BannerAdListener : AdListener() {
        override fun onAdLoaded() {
            val msg = "ad monitor [show]: [BannerAdsView] [onAdLoaded] adsShowTypes=$adsShowTypes adId=$adId"
            LogUtil.d(TAG, msg)
            LogRecorder.log(msg)
        }

        // A load failure is converted to ADException only for logging; nothing retries or falls
        // back here.
        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            val exception: ADException = AdErrorConverter.toADException(loadAdError)
            val msg =
                "ad monitor [show]: [BannerAdsView] [onAdFailedToLoad] adsShowTypes=$adsShowTypes adId=$adId"
            LogUtil.e(TAG, msg, exception)
            LogRecorder.log(msg, exception)
        }

        override fun onAdOpened() {
            val msg = "ad monitor [show]: [BannerAdsView] [onAdOpened] adsShowTypes=$adsShowTypes adId=$adId"
            LogUtil.d(TAG, msg)
            LogRecorder.log(msg)
        }

        override fun onAdClicked() {
            val msg = "ad monitor [show]: [BannerAdsView] [onAdClicked] adsShowTypes=$adsShowTypes adId=$adId"
            LogUtil.d(TAG, msg)
            LogRecorder.log(msg)
        }

        override fun onAdClosed() {
            val msg = "ad monitor [show]: [BannerAdsView] [onAdClosed] adsShowTypes=$adsShowTypes adId=$adId"
            LogUtil.d(TAG, msg)
            LogRecorder.log(msg)
        }
    }

    /**
     * A call is dropped when both the ad id and the show type equal the last accepted ones.
     * desiredWidth and desiredHeight play no part in that check.
     */
    fun loadAd(adsShowTypes: AdsShowTypes, desiredWidth: Int?, desiredHeight: Int?) {
        // Banners use only the id from the default fetch channel.
        val newAdId = LetsAdsManager.getInstance().getAdsConfigDefault()
            .getAdId(adsShowTypes, AdsFetchChannels.FETCH_CHANNEL_DEFAULT)
        // When Strings.isNullOrEmpty(newAdId) holds, nothing is stored and no load starts.
        if (Strings.isNullOrEmpty(newAdId)) return
        if (this.adId == newAdId && this.adsShowTypes == adsShowTypes) return

        this.adsShowTypes = adsShowTypes
        this.adId = newAdId

        // Disposing the previous subscription means only the latest accepted request can reach
        // startShow.
        fetchDisposable?.dispose()
        fetchDisposable = null
        fetchDisposable = LetsAdsManager.getInstance().initAds()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    if (newAdId != null) {
                        startShow(adsShowTypes, newAdId, desiredWidth, desiredHeight)
                    }
                },
                {
                    // An init failure is only logged. The fields keep the new id, so a later call
                    // with the same id and show type is still dropped.
                    val msg =
                        "ad monitor [init]: BannerAdsView startShowAd initAds Failed [adsShowTypes=${this.adsShowTypes} adId=${this.adId}]"
                    LogUtil.e(TAG, msg, it)
                    LogRecorder.log(msg, it)
                },
            )
    }

    /**
     * Forgets the last accepted show type and id, so the next loadAd is not dropped.
     */
    fun resetAd() {
        adsShowTypes = null
        adId = null
    }

    companion object {
        private const val TAG = "BannerAdsView"
    }
}

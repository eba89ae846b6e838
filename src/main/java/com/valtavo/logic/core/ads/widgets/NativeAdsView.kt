/*
 * Shows one native ad inside a pre-inflated container that stays hidden until an ad arrives.
 * loadAd reads the high, medium and default channel ids only to decide whether to skip or drop the
 * call. It then asks LetsAdsManager to fetch native ads for the show type and, on the main thread,
 * passes the ready NativeAdNode to showAd. showAd renders a NativeAd through the medium template,
 * or a NativeCustomFormatAd through populateCustomAd, into the fl_native_ad container and destroys
 * the ad shown before. A failed fetch calls resetAd, so the same request can be retried.
 */
package com.valtavo.logic.core.ads.widgets

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import com.google.common.base.Strings
import com.valtavo.app.base.util.LogRecorder
import com.valtavo.app.base.util.LogUtil
import com.valtavo.app.core.R
import com.valtavo.app.core.ads.AdsReporter
import com.valtavo.app.core.ads.node.NativeAdNode
import com.valtavo.logic.core.ads.bean.AdsFetchChannels
import com.valtavo.logic.core.ads.bean.AdsShowTypes
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import proxy.ipc.domain.ads.LetsAdsManager

class NativeAdsView : LinearLayout {

    /**
     * Holds either a NativeAd or a NativeCustomFormatAd, hence the Any? type; every use checks the
     * concrete type before it calls destroy or renders.
     */
    private var nativeAd: Any? = null
    private var adsShowTypes: AdsShowTypes? = null
    private var highAdId: String? = null
    private var mediumAdId: String? = null
    private var defaultAdId: String? = null
    private var fetchDisposable: Disposable? = null

    constructor(context: Context) : super(context) {
        inflateLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflateLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        inflateLayout(context)
    }

    /**
     * The layout is inflated with no parent, so its layout params are set by hand before it is
     * added. The view starts GONE and only showAd makes it visible, so a view whose fetch never
     * succeeds takes no space.
     */
    private fun inflateLayout(context: Context) {
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val adLayout = inflater.inflate(R.layout.ad_native_layout, null)
        adLayout.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        addView(adLayout)
        visibility = View.GONE
    }

    fun onPause () {

    }

    fun onResume () {

    }

    /**
     * Releases the held ad and stops a pending fetch, so the fetch's success cannot call showAd
     * afterwards. The nativeAd field and the stored ids are left as they are.
     */
    fun onDestroy () {
        val nad = nativeAd
        if (nad is NativeAd) {
            nad.destroy()
        } else if (nad is NativeCustomFormatAd) {
            nad.destroy()
        }
        fetchDisposable?.dispose()
        fetchDisposable = null
    }

    /**
     * Ids are read for the high, medium and default channels. The load is skipped only when Strings.isNullOrEmpty
     * holds for all three, and a repeat is dropped only when all three ids and the show type
     * match.
     */
    fun loadAd(adsShowTypes: AdsShowTypes, desiredWidth: Int?, desiredHeight: Int?) {
        val configStore = LetsAdsManager.getInstance().getAdsConfigDefault()
        val newHighAdId = configStore.getAdId(adsShowTypes, AdsFetchChannels.FETCH_CHANNEL_HIGH)
        val newMediumAdId = configStore.getAdId(adsShowTypes, AdsFetchChannels.FETCH_CHANNEL_MEDIUM)
        val newDefaultAdId = configStore.getAdId(adsShowTypes, AdsFetchChannels.FETCH_CHANNEL_DEFAULT)
        if (Strings.isNullOrEmpty(newHighAdId) && Strings.isNullOrEmpty(newMediumAdId) && Strings.isNullOrEmpty(newDefaultAdId)) return
        if (this.highAdId == newHighAdId && this.mediumAdId == newMediumAdId && this.defaultAdId == newDefaultAdId && this.adsShowTypes == adsShowTypes) return
        this.adsShowTypes = adsShowTypes
        this.highAdId = newHighAdId
        this.mediumAdId = newMediumAdId
        this.defaultAdId = newDefaultAdId

        val fetchMsg = "ad monitor [fetch]: [NativeAdsView] adsShowTypes=$adsShowTypes"
        LogUtil.d(TAG, fetchMsg)
        LogRecorder.log(fetchMsg)
        fetchDisposable?.dispose()
        // The fetch is keyed only by the show type; the ids read above are not passed on.
        fetchDisposable = LetsAdsManager.getInstance().fetchNativeAds(adsShowTypes)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val successMsg = "ad monitor [fetch]: [NativeAdsView] [success] adsShowTypes=$adsShowTypes"
                LogUtil.d(TAG, successMsg)
                LogRecorder.log(successMsg)
                // A successful fetch can still leave no item for this type, and then nothing
                // changes on screen.
                val adNode = LetsAdsManager.getInstance().getNativeAdItem(adsShowTypes)
                if (adNode != null) {
                    showAd(adNode)
                }
            }, {
                val failedMsg = "ad monitor [fetch]: [NativeAdsView] [failed] adsShowTypes=$adsShowTypes error=${it.message}"
                LogUtil.d(TAG, failedMsg)
                LogRecorder.log(failedMsg)
                // Unlike the banner view, a failed fetch forgets the ids, so an identical retry is
                // not dropped.
                resetAd()
            })
    }

    /**
     * Forgets the last accepted show type and ids, so the next loadAd is not dropped.
     */
    fun resetAd() {
        adsShowTypes = null
        highAdId = null
        mediumAdId = null
        defaultAdId = null
    }

    private fun showAd(nativeAdNode: NativeAdNode) {
        // This type name is used only in the log line.
        val type = when (nativeAdNode.ad) {
            is NativeAd -> "NativeAd"
            is NativeCustomFormatAd -> "NativeCustomFormatAd"
            else -> "unknown"
        }
        val showMsg = "ad monitor [show]: [NativeAdsView] [showAd] adsShowTypes=${nativeAdNode.adsShowTypes} adId=${nativeAdNode.adId} nativeAdType=$type"
        LogUtil.d(TAG, showMsg)
        LogRecorder.log(showMsg)
        visibility = View.VISIBLE
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The ad shown before is released once another replaces it.
        val shown = this.nativeAd
        // The ads are compared by identity, so showing the same ad again does not destroy it while
        // it is still bound.
        if (shown !== nativeAdNode.ad) {
            if (shown is NativeAd) shown.destroy() else if (shown is NativeCustomFormatAd) shown.destroy()
        }
        this.nativeAd = nativeAdNode.ad
        if (nativeAdNode.ad is NativeAd) {
            val nativeAd = nativeAdNode.ad
            // Records the moment the ad was shown; each paid event is reported together with this
            // time.
            val timeCurrent = System.currentTimeMillis()
            nativeAd.setOnPaidEventListener {
                AdsReporter.reportNativeAdInDisplay(nativeAdNode, it, timeCurrent)
            }
            val nativeAdContainer = findViewById<FrameLayout>(R.id.fl_native_ad)
            val adView = inflater.inflate(R.layout.ad_native_medium_template_view, null) as LinearLayout
            // Any earlier ad view is removed before the new template is added, so the container
            // holds one ad at a time.
            nativeAdContainer.removeAllViews()
            nativeAdContainer.addView(adView)
            val template = adView.findViewById<TemplateView>(R.id.native_ad_template_view)
            val styles = NativeTemplateStyle.Builder()
            styles.withMainBackgroundColor(ColorDrawable(Color.WHITE))
            template.setStyles(styles.build())
            template.setNativeAd(nativeAd)
        } else if (nativeAdNode.ad is NativeCustomFormatAd) {
            val nativeAd = nativeAdNode.ad

            val nativeAdContainer = findViewById<FrameLayout>(R.id.fl_native_ad)
            // The custom layout is filled in before it is attached to the container.
            val adView = inflater.inflate(R.layout.ad_native_custom_format_ads, null)

            // Apply the custom template.
            populateCustomAd(nativeAd, adView)

            nativeAdContainer.removeAllViews()
            nativeAdContainer.addView(adView)
        }
    }

    /**
     * Binds the custom format's assets by name: text for Headline and Caption, then either the
     * SDK's video media view or a MainImage ImageView in the media placeholder. showAd inflates a
     * fresh view each time, so the placeholder starts empty.
     */
    private fun populateCustomAd(
        nativeCustomTemplateAd: NativeCustomFormatAd,
        view: View
    ) {
        // Set each asset view with content from the ad.
        view.findViewById<TextView>(R.id.headline_text_view).text =
            nativeCustomTemplateAd.getText("Headline")
        view.findViewById<TextView>(R.id.caption_text_view).text =
            nativeCustomTemplateAd.getText("Caption")

        val mediaPlaceholder = view.findViewById<FrameLayout>(R.id.media_placeholder)

        // The lifecycle callback is registered whether or not the ad has video content.
        val videoController: VideoController = nativeCustomTemplateAd.getVideoController()
        videoController.setVideoLifecycleCallbacks(VideoCallback())
        if (videoController.hasVideoContent()) {
            // The ad has a video asset: show its media view.
            val videoContent: View = nativeCustomTemplateAd.getVideoMediaView()
            mediaPlaceholder.addView(videoContent)
        } else {
            // No video asset: show the main image and pass its clicks on to the ad.
            val image = ImageView(context)
            image.adjustViewBounds = true
            // A missing MainImage asset leaves the image view without a drawable.
            image.setImageDrawable(nativeCustomTemplateAd.getImage("MainImage")?.drawable)
            // Clicks on the image are passed to the ad as a click on the MainImage asset, so the
            // SDK records them against that asset.
            image.setOnClickListener {
                onMainImageClick(nativeCustomTemplateAd, it)
            }
            mediaPlaceholder.addView(image)
            LogUtil.d(TAG, "Video status: Ad does not contain a video asset.")
            LogRecorder.log("Video status: Ad does not contain a video asset.")
        }
    }

    /**
     * Only logs the end of playback; every other lifecycle event keeps the base class behaviour.
     */
    private class VideoCallback() : VideoController.VideoLifecycleCallbacks() {
            override fun onVideoEnd() {
                LogUtil.d(TAG, "Video status: Video playback has ended.")
                LogRecorder.log("Video status: Video playback has ended.")
                super.onVideoEnd()
            }
    }


    companion object {
        private const val TAG = "NativeAdsView"

        private fun onMainImageClick(
            nativeCustomTemplateAd: NativeCustomFormatAd,
            view: View?
        ) {
            nativeCustomTemplateAd.performClick("MainImage")
        }
    }
}

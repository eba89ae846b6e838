// Stand-in for the Google Mobile Ads SDK, used because the real SDK is not available here.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.VideoController

/** Placeholder native ad: no assets; an impression reports a zero-value paid event. */
open class NativeAd {
    private var paidListener: OnPaidEventListener? = null
    var isDestroyed = false
        private set

    fun destroy() {
        isDestroyed = true
    }

    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
        paidListener = listener
    }

    fun recordImpression() {
        paidListener?.onPaidEvent(AdValue(0L, "USD", 0))
    }

    abstract class Image {
        abstract val drawable: Drawable?
    }

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(ad: NativeAd)
    }
}

open class NativeCustomFormatAd(
    private val texts: Map<String, CharSequence>,
    private val images: Map<String, Drawable>,
    hasVideo: Boolean,
    private val context: Context,
) {
    private val videoController = VideoController(hasVideo)
    /**
     * An empty frame; the real ad gives a MediaView that plays its video.
     */
    private val mediaView: View by lazy { FrameLayout(context) }
    private val clicks = mutableListOf<String>()

    /** Asset names passed to performClick, in order. */
    val clickedAssets: List<String> get() = clicks

    var isDestroyed = false
        private set

    fun getText(assetName: String): CharSequence? = texts[assetName]

    fun getImage(assetName: String): NativeAd.Image? = images[assetName]?.let { d ->
        object : NativeAd.Image() {
            override val drawable: Drawable? = d
        }
    }

    fun getVideoMediaView(): View = mediaView

    fun getVideoController(): VideoController = videoController

    fun performClick(assetName: String) {
        // Only records the name; the real ad reports the click to the SDK.
        clicks.add(assetName)
    }

    fun destroy() {
        isDestroyed = true
    }

    fun interface OnCustomFormatAdLoadedListener {
        fun onCustomFormatAdLoaded(ad: NativeCustomFormatAd)
    }

    fun interface OnCustomClickListener {
        fun onCustomClick(ad: NativeCustomFormatAd, assetName: String)
    }
}

// Stand-in for the Google Mobile Ads SDK, used because the real SDK is not available here.
// Loads succeed synchronously with a placeholder ad unless a test calls MobileAds.setNoFill(true).
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.FrameLayout
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeCustomFormatAd

open class AdRequest {
    open class Builder {
        open fun build(): AdRequest = AdRequest()
    }
}

open class AdError(val code: Int, val message: String, val domain: String)

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)

internal fun noFillError() = LoadAdError(3, "No fill.", "com.google.android.gms.ads")

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
    open fun onAdOpened() {}
    open fun onAdClicked() {}
    open fun onAdClosed() {}
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250)

        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize =
            AdSize(width, (width * 15 / 100).coerceIn(50, 90))
    }
}

open class BaseAdView(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isPaused = false
        private set
    var isDestroyed = false
        private set

    fun loadAd(request: AdRequest) {
        // Answers synchronously inside loadAd; the real SDK loads over the network and calls the
        // listener later.
        if (MobileAds.isNoFill()) adListener?.onAdFailedToLoad(noFillError()) else adListener?.onAdLoaded()
    }

    fun destroy() {
        isDestroyed = true
    }

    fun pause() {
        isPaused = true
    }

    fun resume() {
        isPaused = false
    }
}

class AdView(context: Context) : BaseAdView(context) {
    private var size: AdSize? = null

    fun setAdSize(adSize: AdSize) {
        size = adSize
    }

    fun getAdSize(): AdSize? = size
}

object MobileAds {
    @Volatile
    private var noFill = false

    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        // Reports completion synchronously with an empty adapter map; the real SDK completes
        // asynchronously with a status per adapter.
        listener.onInitializationComplete(InitializationStatus(emptyMap()))
    }

    /** Test hook: when true every load fails with "No fill.". */
    @JvmStatic
    fun setNoFill(noFill: Boolean) {
        this.noFill = noFill
    }

    @JvmStatic
    fun isNoFill(): Boolean = noFill
}

class VideoController(private val hasVideo: Boolean = false) {
    private var callbacks: VideoLifecycleCallbacks? = null

    fun hasVideoContent(): Boolean = hasVideo

    fun setVideoLifecycleCallbacks(callbacks: VideoLifecycleCallbacks?) {
        this.callbacks = callbacks
    }

    fun getVideoLifecycleCallbacks(): VideoLifecycleCallbacks? = callbacks

    abstract class VideoLifecycleCallbacks {
        open fun onVideoEnd() {}
    }
}

class AdValue(val valueMicros: Long, val currencyCode: String, val precisionType: Int)

fun interface OnPaidEventListener {
    fun onPaidEvent(value: AdValue)
}

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(item: com.google.android.gms.ads.rewarded.RewardItem)
}

abstract class AdLoadCallback<T> {
    open fun onAdLoaded(ad: T) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class AdLoader private constructor(
    private val context: Context,
    private val nativeListener: NativeAd.OnNativeAdLoadedListener?,
    private val customListener: NativeCustomFormatAd.OnCustomFormatAdLoadedListener?,
    private val adListener: AdListener?,
) {
    fun loadAd(request: AdRequest) {
        if (MobileAds.isNoFill()) {
            adListener?.onAdFailedToLoad(noFillError())
            return
        }
        // Which format is served comes from the test hooks; in the real SDK the ad server decides.
        if (customListener != null && (serveCustomFormat || nativeListener == null)) {
            customListener.onCustomFormatAdLoaded(
                NativeCustomFormatAd(
                    mapOf("Headline" to "Placeholder headline", "Caption" to "Placeholder caption"),
                    mapOf("MainImage" to ColorDrawable(Color.GRAY)),
                    serveVideo,
                    context,
                )
            )
        } else {
            nativeListener?.onNativeAdLoaded(NativeAd())
        }
        adListener?.onAdLoaded()
    }

    class Builder(private val context: Context, private val adUnitId: String) {
        private var nativeListener: NativeAd.OnNativeAdLoadedListener? = null
        private var customListener: NativeCustomFormatAd.OnCustomFormatAdLoadedListener? = null
        private var adListener: AdListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener): Builder = apply { nativeListener = listener }

        fun forCustomFormatAd(
            formatId: String,
            listener: NativeCustomFormatAd.OnCustomFormatAdLoadedListener,
            clickListener: NativeCustomFormatAd.OnCustomClickListener?,
        ): Builder = apply { customListener = listener }

        fun withAdListener(listener: AdListener): Builder = apply { adListener = listener }

        fun build(): AdLoader = AdLoader(context, nativeListener, customListener, adListener)
    }

    companion object {
        @Volatile
        private var serveCustomFormat = false

        @Volatile
        private var serveVideo = false

        /** Test hook: serve a custom-format ad when a custom-format listener is registered. */
        @JvmStatic
        fun setServeCustomFormat(serve: Boolean) {
            serveCustomFormat = serve
        }

        /** Test hook: the served custom-format ad has video content. */
        @JvmStatic
        fun setServeVideo(serve: Boolean) {
            serveVideo = serve
        }
    }
}

/**
 * What the stand-in's full-screen formats share: an ad shows once; show() runs the callbacks
 * (and grants the reward of a reward format) and draws nothing.
 */
abstract class FullScreenAdStandIn(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    private var shown = false

    protected fun present(listener: OnUserEarnedRewardListener?) {
        val callback = fullScreenContentCallback
        if (shown) {
            callback?.onAdFailedToShowFullScreenContent(AdError(1, "The ad has already been shown.", "com.google.android.gms.ads"))
            return
        }
        shown = true
        callback?.onAdShowedFullScreenContent()
        // The reward (always 1 of "reward") is granted as soon as the ad shows; the real SDK
        // grants it only after the user earns it.
        listener?.onUserEarnedReward(com.google.android.gms.ads.rewarded.RewardItem(1, "reward"))
        callback?.onAdDismissedFullScreenContent()
    }

    companion object {
        /** Answers a load: no fill when a test set it, else the placeholder ad. */
        @JvmStatic
        fun <T> answerLoad(callback: AdLoadCallback<T>, ad: () -> T) {
            if (MobileAds.isNoFill()) callback.onAdFailedToLoad(noFillError()) else callback.onAdLoaded(ad())
        }
    }
}

/*
 * Keeps one shared manager whose cache maps each position to one loaded full-screen ad and its
 * load time. startCacheForStart fills the cache in advance. showAd removes the position's entry
 * and shows it if it is still fresh; otherwise it loads a new ad and shows that, so each loaded ad
 * is shown at most once. load picks the SDK loader for the format and turns its callbacks into one
 * emission, and show turns the SDK's show callbacks into steps. Native ads take a separate path
 * through fetchNativeAds and are kept per position in nativeAds.
 */
package proxy.ipc.domain.ads

import android.app.Activity
import android.os.SystemClock
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.google.common.base.Strings
import com.valtavo.app.base.util.LogRecorder
import com.valtavo.app.core.ads.AdErrorConverter
import com.valtavo.app.core.ads.node.NativeAdNode
import com.valtavo.logic.core.ads.ADException
import com.valtavo.logic.core.ads.bean.AdsFetchChannels
import com.valtavo.logic.core.ads.bean.AdsShowStep
import com.valtavo.logic.core.ads.bean.AdsShowTypes
import com.valtavo.logic.core.ads.bean.AdsShowWay
import com.valtavo.logic.core.application.LetsBaseApplication
import com.valtavo.logic.core.config.AdsConfig
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter

/**
 * Loads, caches and shows the app's ads through the Mobile Ads SDK. Full-screen ads are loaded by
 * the format of their position (AdsShowTypes.getShowWay()) and kept until their format's expiry.
 * All ad work runs on the main thread.
 */
class LetsAdsManager private constructor() {

    /**
     * The SDK's four full-screen ad classes share no type that this code uses, so the ad is kept
     * as Any and sorted again in show. loadedAt comes from SystemClock.elapsedRealtime, which
     * counts from boot and ignores changes to the wall clock.
     */
    private class CachedAd(val ad: Any, val loadedAt: Long)

    /**
     * Holds one entry per position; a later preload of the same position replaces the earlier ad.
     */
    private val cache = HashMap<AdsShowTypes, CachedAd>()

    /**
     * Holds the last native ad fetched for each position; a new fetch overwrites it, and nothing
     * here removes it.
     */
    private val nativeAds = HashMap<AdsShowTypes, NativeAdNode>()

    private var initObservable: Observable<InitializationStatus>? = null

    fun getAdsConfigDefault(): AdsConfig = AdsConfig.instance

    fun isAdPositionEnabled(position: AdsShowTypes): Boolean = getAdsConfigDefault().isEnabled(position)

    /**
     * Initialises the SDK once; every subscriber gets its status.
     */
    @Synchronized
    fun initAds(): Observable<InitializationStatus> {
        // cache() runs MobileAds.initialize only on the first subscription and replays its status
        // and completion to every subscriber, late ones included.
        return initObservable ?: Observable
            .create<InitializationStatus> { emitter ->
                MobileAds.initialize(LetsBaseApplication.INSTANCE) {
                    emitter.onNext(it)
                    emitter.onComplete()
                }
            }
            .subscribeOn(AndroidSchedulers.mainThread())
            .cache()
            .also { initObservable = it }
    }

    /**
     * Caches the start ads of a cold and of a hot start.
     */
    fun preloadAds() {
        startCacheForStart(true)
        startCacheForStart(false)
    }

    /**
     * Caches the enabled start positions: the cold ones when isColdStart, else the hot ones.
     */
    fun startCacheForStart(isColdStart: Boolean) {
        // Disabled positions are skipped entirely. Each enabled position gets its own load; a
        // success stores the ad with the current elapsed time. A failure is only logged, so any
        // older entry for that position stays in the cache.
        val positions = if (isColdStart) COLD_START_POSITIONS else HOT_START_POSITIONS
        positions.filter { isAdPositionEnabled(it) }.forEach { position ->
            Observable.create<Any> { emitter -> load(position, emitter) }
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { cache[position] = CachedAd(it, SystemClock.elapsedRealtime()) },
                    { LogRecorder.log("ads cache failed: $position", it) }
                )
        }
    }

    /**
     * Shows the position's ad, a cached one still within its format's expiry first. Emits
     * (position, START_SHOW) when it shows, (position, REWARD_EARNED) for a reward, and
     * (position, FINISH_SHOW) when it is dismissed; load and show failures are ADExceptions.
     */
    fun showAd(position: AdsShowTypes): Observable<Pair<AdsShowTypes, AdsShowStep>> {
        // The entry is removed before its age is checked, so a stale ad is dropped too and this
        // call always empties the position. An ad is kept only while its age is strictly below the
        // expiry: with an expiry of 3600000 ms, an ad loaded exactly 3600000 ms ago is discarded
        // and a new one is loaded.
        return Observable.create<Pair<AdsShowTypes, AdsShowStep>> { emitter ->
            val cached = cache.remove(position)
                ?.takeIf { SystemClock.elapsedRealtime() - it.loadedAt < position.getShowWay().getExpiryMilli() }
            if (cached != null) {
                show(position, cached.ad, emitter)
            } else {
                // Without a usable cached ad, a fresh load runs now and its ad is shown directly,
                // never cached. A load error becomes the error of the returned Observable.
                Observable.create<Any> { load(position, it) }
                    .subscribe({ show(position, it, emitter) }, { emitter.onError(it) })
            }
        }.subscribeOn(AndroidSchedulers.mainThread())
    }

    private fun load(position: AdsShowTypes, emitter: ObservableEmitter<Any>) {
        // Full-screen ads use only the default channel's id.
        val adId = getAdsConfigDefault().getAdId(position, AdsFetchChannels.FETCH_CHANNEL_DEFAULT)
        // A null or empty id fails with INNER_ERROR_NO_AD_ID before any SDK call is made.
        if (Strings.isNullOrEmpty(adId)) {
            emitter.onError(ADException("INNER_ERROR_NO_AD_ID", "no ad id for $position"))
            return
        }
        val context = LetsBaseApplication.INSTANCE
        val request = AdRequest.Builder().build()
        // Each load ends in exactly one ad followed by completion, or in one ADException converted
        // from the SDK's LoadAdError.
        val onLoaded = { ad: Any ->
            emitter.onNext(ad)
            emitter.onComplete()
        }
        val onFailed = { error: LoadAdError -> emitter.onError(AdErrorConverter.toADException(error)) }
        // The position's format chooses the SDK loader, and adId is known to be non-null here
        // because the empty check returned. Any other format fails with INNER_ERROR_FORMAT.
        when (position.getShowWay()) {
            AdsShowWay.INTERSTITIAL_STYLE_AD -> InterstitialAd.load(context, adId!!, request, object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) = onLoaded(ad)
                override fun onAdFailedToLoad(error: LoadAdError) = onFailed(error)
            })
            AdsShowWay.OPEN_APP_STYLE_AD -> AppOpenAd.load(context, adId!!, request, object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) = onLoaded(ad)
                override fun onAdFailedToLoad(error: LoadAdError) = onFailed(error)
            })
            AdsShowWay.REWARD_STYLE_AD -> RewardedAd.load(context, adId!!, request, object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) = onLoaded(ad)
                override fun onAdFailedToLoad(error: LoadAdError) = onFailed(error)
            })
            AdsShowWay.REWARDED_INTERSTITIAL_STYLE_AD -> RewardedInterstitialAd.load(context, adId!!, request, object : RewardedInterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedInterstitialAd) = onLoaded(ad)
                override fun onAdFailedToLoad(error: LoadAdError) = onFailed(error)
            })
            else -> emitter.onError(ADException("INNER_ERROR_FORMAT", "$position is not a full-screen format"))
        }
    }

    private fun show(position: AdsShowTypes, ad: Any, emitter: ObservableEmitter<Pair<AdsShowTypes, AdsShowStep>>) {
        // The ad is shown over the activity that the application currently holds. Without one, the
        // show fails with INNER_ERROR_NO_ACTIVITY, and because showAd has already taken the ad out
        // of the cache, that ad is not kept.
        val activity: Activity? = LetsBaseApplication.INSTANCE.activityRef.get()
        if (activity == null) {
            emitter.onError(ADException("INNER_ERROR_NO_ACTIVITY", "no activity to show $position"))
            return
        }
        // The same callback serves all four formats. Showing emits START_SHOW, dismissal emits
        // FINISH_SHOW and completes, and a show failure ends with INNER_ERROR_SHOW_FAILED carrying
        // the SDK's message.
        val callback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                emitter.onNext(Pair(position, AdsShowStep.START_SHOW))
            }

            override fun onAdDismissedFullScreenContent() {
                emitter.onNext(Pair(position, AdsShowStep.FINISH_SHOW))
                emitter.onComplete()
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                emitter.onError(ADException("INNER_ERROR_SHOW_FAILED", error.message))
            }
        }
        // Only the two rewarded formats take a reward listener, so interstitial and app-open ads
        // never emit REWARD_EARNED. A rewarded ad emits START_SHOW, then REWARD_EARNED, then
        // FINISH_SHOW.
        val onReward = { emitter.onNext(Pair(position, AdsShowStep.REWARD_EARNED)) }
        when (ad) {
            is InterstitialAd -> ad.apply { fullScreenContentCallback = callback }.show(activity)
            is AppOpenAd -> ad.apply { fullScreenContentCallback = callback }.show(activity)
            is RewardedAd -> ad.apply { fullScreenContentCallback = callback }.show(activity) { onReward() }
            is RewardedInterstitialAd -> ad.apply { fullScreenContentCallback = callback }.show(activity) { onReward() }
        }
    }

    /**
     * Loads one native ad for the position, from the first channel that has an id, and keeps it
     * for getNativeAdItem.
     */
    fun fetchNativeAds(position: AdsShowTypes): Observable<NativeAdNode> {
        // Ids are looked up for every channel in NATIVE_CHANNELS order, and the first non-empty
        // one wins. With only a default id configured, the default channel is used; with no id at
        // all, the load fails with INNER_ERROR_NO_AD_ID.
        return Observable.create<NativeAdNode> { emitter ->
            val adId = NATIVE_CHANNELS.map { getAdsConfigDefault().getAdId(position, it) }.firstOrNull { !Strings.isNullOrEmpty(it) }
            if (adId == null) {
                emitter.onError(ADException("INNER_ERROR_NO_AD_ID", "no ad id for $position"))
                return@create
            }
            // The node is stored in nativeAds before it is emitted, so a subscriber's onNext can
            // already read it through getNativeAdItem.
            val onLoaded = { ad: Any ->
                val node = NativeAdNode(ad, position, adId)
                nativeAds[position] = node
                emitter.onNext(node)
                emitter.onComplete()
            }
            // One loader accepts both an ordinary native ad and the custom format
            // CUSTOM_FORMAT_ID, and whichever arrives goes through onLoaded. A load failure is
            // converted to an ADException.
            AdLoader.Builder(LetsBaseApplication.INSTANCE, adId)
                .forNativeAd { onLoaded(it) }
                .forCustomFormatAd(CUSTOM_FORMAT_ID, { onLoaded(it) }, null)
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        emitter.onError(AdErrorConverter.toADException(error))
                    }
                })
                .build()
                .loadAd(AdRequest.Builder().build())
        }.subscribeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Returns null until a fetch for the position has succeeded.
     */
    fun getNativeAdItem(position: AdsShowTypes): NativeAdNode? = nativeAds[position]

    companion object {
        private const val CUSTOM_FORMAT_ID = "lets-native-custom"

        /**
         * These are the positions preloaded when isColdStart is true.
         */
        private val COLD_START_POSITIONS =
            listOf(AdsShowTypes.OPEN_COLD_LINKED, AdsShowTypes.OPEN_COLD_UNLINK, AdsShowTypes.OPEN_COLD_FIRST)

        private val HOT_START_POSITIONS =
            listOf(AdsShowTypes.OPEN_HOT_LINKED, AdsShowTypes.OPEN_HOT_UNLINK, AdsShowTypes.OPEN_HOT_FIRST)

        /**
         * Native ids are looked up in this order: high, then medium, then the default channel.
         */
        private val NATIVE_CHANNELS = listOf(
            AdsFetchChannels.FETCH_CHANNEL_HIGH,
            AdsFetchChannels.FETCH_CHANNEL_MEDIUM,
            AdsFetchChannels.FETCH_CHANNEL_DEFAULT,
        )

        private val INSTANCE = LetsAdsManager()

        @JvmStatic
        fun getInstance(): LetsAdsManager = INSTANCE
    }
}

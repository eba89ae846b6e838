// Stand-in for the Google Mobile Ads SDK, used because the real SDK is not available here.
// show() only runs the callbacks and grants the reward; nothing is drawn.
package com.google.android.gms.ads.rewardedinterstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAdStandIn
import com.google.android.gms.ads.OnUserEarnedRewardListener

class RewardedInterstitialAd private constructor(adUnitId: String) : FullScreenAdStandIn(adUnitId) {

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        present(listener)
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedInterstitialAdLoadCallback) {
            // Calls back before load returns; the real SDK answers asynchronously.
            answerLoad(callback) { RewardedInterstitialAd(adUnitId) }
        }
    }
}

abstract class RewardedInterstitialAdLoadCallback : AdLoadCallback<RewardedInterstitialAd>()

// Stand-in for the Google Mobile Ads SDK, used because the real SDK is not available here.
// show() only runs the callbacks and grants the reward; nothing is drawn.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAdStandIn
import com.google.android.gms.ads.OnUserEarnedRewardListener

class RewardItem(val amount: Int, val type: String)

class RewardedAd private constructor(adUnitId: String) : FullScreenAdStandIn(adUnitId) {

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        present(listener)
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            // Calls back before load returns; the real SDK answers asynchronously.
            answerLoad(callback) { RewardedAd(adUnitId) }
        }
    }
}

abstract class RewardedAdLoadCallback : AdLoadCallback<RewardedAd>()

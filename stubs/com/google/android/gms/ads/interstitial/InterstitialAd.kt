// Stand-in for the Google Mobile Ads SDK, used because the real SDK is not available here.
// show() only runs the callbacks; nothing is drawn.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAdStandIn

class InterstitialAd private constructor(adUnitId: String) : FullScreenAdStandIn(adUnitId) {

    fun show(activity: Activity) {
        present(null)
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            // Calls back before load returns; the real SDK answers asynchronously.
            answerLoad(callback) { InterstitialAd(adUnitId) }
        }
    }
}

abstract class InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>()

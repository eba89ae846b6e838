// Stand-in for the Google Mobile Ads SDK, used because the real SDK is not available here.
package com.google.android.gms.ads.admanager

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.BaseAdView

class AdManagerAdRequest : AdRequest() {
    class Builder : AdRequest.Builder() {
        override fun build(): AdManagerAdRequest = AdManagerAdRequest()
    }
}

class AdManagerAdView(context: Context) : BaseAdView(context) {
    private var sizes: Array<AdSize> = emptyArray()

    fun setAdSizes(vararg adSizes: AdSize) {
        sizes = arrayOf(*adSizes)
    }

    fun getAdSizes(): Array<AdSize> = sizes
}

package com.valtavo.app.core.ads.node

import com.valtavo.logic.core.ads.bean.AdsShowTypes

/**
 * A loaded native ad (a NativeAd or a NativeCustomFormatAd) with the position and id it was loaded
 * for.
 */
class NativeAdNode(val ad: Any, val adsShowTypes: AdsShowTypes, val adId: String)

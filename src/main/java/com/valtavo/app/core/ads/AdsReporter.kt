/*
 * Builds EventParams for a native ad's paid value and hands them to EventReporter under
 * Ad_Paid_Event.
 */
package com.valtavo.app.core.ads

import com.google.android.gms.ads.AdValue
import com.valtavo.app.core.ads.node.NativeAdNode
import proxy.ipc.analytics.EventParams
import proxy.ipc.analytics.EventReporter

object AdsReporter {

    /**
     * Reports a native ad's paid event with the time the ad was shown.
     */
    @JvmStatic
    fun reportNativeAdInDisplay(node: NativeAdNode, value: AdValue, displayTime: Long) {
        val params = EventParams()
        // The position key and ad id come from the node the ad was loaded for.
        params["adPosition"] = node.adsShowTypes.getKey()
        params["adId"] = node.adId
        // valueMicros is the value in millionths of the currency unit, so 1500 micros means
        // 0.0015.
        params["valueMicros"] = value.valueMicros
        params["currency"] = value.currencyCode
        params["precision"] = value.precisionType
        params["displayTime"] = displayTime
        EventReporter.report(params, 3, "Ad_Paid_Event")
    }
}

/*
 * Receives the AppsFlyer attribution result, logs the whole payload as JSON, and writes a flag to
 * the shared MMKV store marking referrer data as handled. For non-organic first launches whose
 * media source is not Google, it also reports a "campaign_details" event.
 * LetsBaseApplication.initSdks creates and registers this listener only while that flag is unset,
 * so launches after it has been written stop registering it. Only the success callback has a body,
 * and every exception thrown inside it is caught and logged there.
 */
package com.valtavo.logic.core.application

import com.appsflyer.AppsFlyerConversionListener
import com.google.gson.GsonBuilder
import com.valtavo.app.base.util.LogRecorder
import com.valtavo.app.base.util.LogUtil
import proxy.ipc.analytics.EventParams
import proxy.ipc.analytics.EventReporter

class ConversionListener : AppsFlyerConversionListener {
    override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {
        try {
            val gsonBuilder = GsonBuilder()
            gsonBuilder.disableHtmlEscaping()
            val logS = "AppsFlyer onConversionDataSuccess: " + gsonBuilder.create().toJson(conversionData)
            LogUtil.d("LetsBaseApplication", logS)
            LogRecorder.log(logS)
            conversionData?.let {
                // A missing is_first_launch key counts as false. A value that is present but not a
                // Boolean makes the cast throw, so control jumps to the catch block and nothing
                // below runs.
                val isFirstLaunch = if (it.containsKey("is_first_launch")) {
                    it["is_first_launch"] as Boolean
                } else {
                    false
                }
                // The flag is written as soon as any non-null payload arrives, before the
                // attribution checks. Organic or Google installs therefore count as handled too,
                // and initSdks stops registering this listener on later launches.
                LetsBaseApplication.MK.encode("IS_HAS_UPLOAD_INSTALL_REFERRER_DATA", true)

                // All three keys must exist, but their values may still be null, which is why they
                // are cast to nullable String.
                if (it.containsKey("media_source") && it.containsKey("af_status") && it.containsKey(
                        "campaign"
                    )
                ) {
                    val mediaSource = it["media_source"] as String?
                    val afStatus = it["af_status"] as String?
                    val campaign = it["campaign"] as String?
                    val logS = "AppsFlyer onConversionDataSuccess data: mediaSource=$mediaSource afStatus=$afStatus isFirstLaunch=$isFirstLaunch campaign=$campaign"
                    LogUtil.d("LetsBaseApplication", logS)
                    LogRecorder.log(logS)

                    // Kotlin's equals on a nullable String returns false for null, so a null
                    // afStatus skips reporting. A value of "non-organic" passes because case is
                    // ignored.
                    if (afStatus.equals("Non-organic", ignoreCase = true)) {
                        // A null mediaSource matches neither Google source, so it passes this
                        // check and is reported with a null source.
                        if (!(mediaSource.equals("google", ignoreCase = true) || mediaSource.equals("googleadwords_int", ignoreCase = true))
                        ) {
                            if (isFirstLaunch) {
                                LogUtil.d(
                                    "LetsBaseApplication",
                                    "AppsFlyer onConversionDataSuccess and Upload to firebase"
                                )
                                LogRecorder.log("AppsFlyer onConversionDataSuccess and Upload to firebase")
                                // For example, media_source "network_x" and campaign "spring"
                                // produce source=network_x, medium=cpc, campaign=spring.
                                val contentMap = EventParams()
                                contentMap["source"] = mediaSource
                                contentMap["medium"] = "cpc"
                                contentMap["campaign"] = campaign
                                EventReporter.report(
                                    contentMap,
                                    3,
                                    "campaign_details"
                                )
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // This catch covers bad casts and serialisation failures. The handled flag may already
            // have been written before the exception was thrown.
            val errorS =
                "AppsFlyer onConversionDataSuccess Unexpected Exception caught"
            LogUtil.e("LetsBaseApplication", errorS, e)
            LogRecorder.log(
                errorS,
                e
            )
        }
    }

    override fun onConversionDataFail(errorMessage: String?) {
    }

    override fun onAppOpenAttribution(attributionData: MutableMap<String, String>?) {
    }

    override fun onAttributionFailure(errorMessage: String?) {
    }
}

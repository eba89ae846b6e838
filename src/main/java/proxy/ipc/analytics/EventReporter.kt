/*
 * Sends one named event to Firebase Analytics, AppsFlyer or both, chosen by the bits of channels.
 * A value of 1 reaches Firebase alone, 2 reaches AppsFlyer alone, 3 reaches both, and 0 sends
 * nothing. Firebase gets the params copied into a Bundle, and AppsFlyer gets them as a new
 * HashMap.
 */
package proxy.ipc.analytics

import android.os.Bundle
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import com.valtavo.logic.core.application.LetsBaseApplication

/**
 * Sends analytics events. channels is a mask: 1 Firebase Analytics, 2 AppsFlyer.
 */
object EventReporter {

    const val CHANNEL_FIREBASE = 1
    const val CHANNEL_APPSFLYER = 2

    @JvmStatic
    fun report(params: EventParams, channels: Int, name: String) {
        val app = LetsBaseApplication.INSTANCE
        if (channels and CHANNEL_FIREBASE != 0) {
            val bundle = Bundle()
            // Ints and Longs are stored as longs and Floats and Doubles as doubles; any other
            // value is stored as its string, and a null value as a null string.
            params.forEach { (key, value) ->
                when (value) {
                    is Long, is Int -> bundle.putLong(key, (value as Number).toLong())
                    is Double, is Float -> bundle.putDouble(key, (value as Number).toDouble())
                    else -> bundle.putString(key, value?.toString())
                }
            }
            FirebaseAnalytics.getInstance(app).logEvent(name, bundle)
        }
        if (channels and CHANNEL_APPSFLYER != 0) {
            AppsFlyerLib.getInstance().logEvent(app, name, HashMap(params))
        }
    }
}

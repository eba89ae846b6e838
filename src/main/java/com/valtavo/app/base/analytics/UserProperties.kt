/*
 * Passes named user properties to Firebase Analytics through the application instance.
 */
package com.valtavo.app.base.analytics

import com.google.firebase.analytics.FirebaseAnalytics
import com.valtavo.logic.core.application.LetsBaseApplication

object UserProperties {

    /**
     * Sets a Firebase Analytics user property.
     */
    @JvmStatic
    fun setProperty(name: String, value: String) {
        // FirebaseAnalytics.getInstance returns the app-wide analytics object, so calling it on
        // every set is cheap.
        FirebaseAnalytics.getInstance(LetsBaseApplication.INSTANCE).setUserProperty(name, value)
    }
}

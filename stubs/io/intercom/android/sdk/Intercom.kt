// Stand-in for the support-chat SDK: the real library isn't available here (a hosted service).
// It shows nothing; it keeps what it was given so the app runs and tests can read it.
package io.intercom.android.sdk

import android.app.Application
import io.intercom.android.sdk.identity.Registration

class Intercom private constructor() {
    @Volatile
    var apiKey: String? = null
        private set

    @Volatile
    var appId: String? = null
        private set

    @Volatile
    var registration: Registration? = null
        private set

    @Volatile
    var messengerShownCount: Int = 0
        private set

    fun registerIdentifiedUser(registration: Registration) {
        this.registration = registration
    }

    @Synchronized
    fun displayMessenger() {
        messengerShownCount++
    }

    /** Test hook: forgets everything, including initialization. */
    @Synchronized
    fun reset() {
        apiKey = null
        appId = null
        registration = null
        messengerShownCount = 0
        initialized = false
    }

    companion object {
        private val instance = Intercom()

        @Volatile
        private var initialized = false

        @JvmStatic
        fun initialize(application: Application, apiKey: String, appId: String) {
            // The application is ignored here, while the SDK needs it to set itself up.
            instance.apiKey = apiKey
            instance.appId = appId
            initialized = true
        }

        @JvmStatic
        fun client(): Intercom = instance

        @JvmStatic
        fun isInitialized(): Boolean = initialized
    }
}

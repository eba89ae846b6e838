// Stand-in for Firebase Crashlytics: the real library isn't available here (a hosted service).
// It sends nothing; it keeps the settings it was given so tests can read them.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    @Volatile
    var isCollectionEnabled: Boolean = true
        private set

    @Volatile
    var userId: String? = null
        private set

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        // Kept in memory only, unlike Crashlytics, which persists this setting across launches.
        isCollectionEnabled = enabled
    }

    fun setUserId(id: String) {
        userId = id
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}

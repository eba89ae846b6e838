// Stand-in for Firebase Analytics: the real library isn't available here (a hosted service).
// It sends nothing; it keeps logged events (in order) and user properties so tests can read them.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {
    private val events = ArrayList<Pair<String, Bundle?>>()
    private val properties = LinkedHashMap<String, String?>()

    val loggedEvents: List<Pair<String, Bundle?>>
        @Synchronized get() = events.toList()

    val userProperties: Map<String, String?>
        @Synchronized get() = LinkedHashMap(properties)

    @Synchronized
    fun logEvent(name: String, params: Bundle?) {
        // Any name is kept here, unlike Firebase Analytics, which drops events with invalid or
        // reserved names.
        events.add(name to params?.let { Bundle(it) })
    }

    @Synchronized
    fun setUserProperty(name: String, value: String?) {
        properties[name] = value
    }

    @Synchronized
    fun clear() {
        events.clear()
        properties.clear()
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}

// Stand-in for Firebase Cloud Messaging: the real library isn't available here (a hosted service).
// The push token is made once per install and kept in the "FirebaseMessaging" prefs.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String>
        get() = try {
            // Complete at once with no network, unlike FCM, whose token task waits on server
            // registration.
            Tasks.forResult(storedToken())
        } catch (e: Exception) {
            Tasks.forException(e)
        }

    @Synchronized
    private fun storedToken(): String {
        val prefs = FirebaseApp.getInstance().applicationContext
            .getSharedPreferences("FirebaseMessaging", Context.MODE_PRIVATE)
        prefs.getString("token", null)?.let { return it }
        val made = UUID.randomUUID().toString()
        prefs.edit().putString("token", made).commit()
        return made
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}

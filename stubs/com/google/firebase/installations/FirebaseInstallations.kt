// Stand-in for Firebase Installations: the real library isn't available here (a hosted service).
// The installation id is made once per install and kept in the "FirebaseInstallations" prefs.
package com.google.firebase.installations

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseInstallations private constructor() {
    val id: Task<String>
        get() = try {
            // Complete when returned, unlike Firebase, whose id task can finish later on another
            // thread.
            Tasks.forResult(storedId())
        } catch (e: Exception) {
            Tasks.forException(e)
        }

    @Synchronized
    private fun storedId(): String {
        val prefs = FirebaseApp.getInstance().applicationContext
            .getSharedPreferences("FirebaseInstallations", Context.MODE_PRIVATE)
        prefs.getString("id", null)?.let { return it }
        val made = UUID.randomUUID().toString()
        prefs.edit().putString("id", made).commit()
        return made
    }

    companion object {
        private val instance = FirebaseInstallations()

        @JvmStatic
        fun getInstance(): FirebaseInstallations = instance
    }
}

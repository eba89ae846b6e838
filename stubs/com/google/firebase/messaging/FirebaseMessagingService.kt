// Stand-in for the Firebase Cloud Messaging service base class: the real library isn't available
// here (a hosted service). No messages arrive; subclasses only get the plain Service lifecycle.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {
    }

    /**
     * Null here; the library returns a binder.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}

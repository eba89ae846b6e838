/*
 * Handles Firebase token refreshes. onNewToken waits for LetsBaseApplication's init observable and
 * then stores the token under "userFcmToken" in LetsBaseApplication.MK, but only when it differs
 * from the cached value. A change is recorded with both LogRecorder and ApiLogger. The init result
 * flag is passed along but never read, and errors go to an empty handler.
 */
package com.valtavo.logic.core.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.valtavo.logic.core.application.LetsBaseApplication
import com.valtavo.app.base.util.LogRecorder
import lib.shared.app.base.util.ApiLogger

class FireBaseCloudMessageService : FirebaseMessagingService() {

    companion object {
        private fun saveTokenIfChanged(token: String, isSuccess: Boolean?) {
            val cacheToken = LetsBaseApplication.MK.decodeString("userFcmToken")
            // If decodeString yields null because no token was ever cached, the comparison is
            // unequal and the token is saved. An unchanged token writes nothing and logs nothing.
            if (cacheToken != token) {
                LetsBaseApplication.MK.encode("userFcmToken", token)
                val firebaseSetupLog = "Success Starting FirebaseMessaging runtime with token: [Update onNewToken] $token"
                LogRecorder.log(firebaseSetupLog)
                ApiLogger.log("LetsBaseApplication", firebaseSetupLog)
            }
        }

        // Initialisation errors are ignored here.
        private fun handleTokenError(e: Throwable) {
        }
    }

    override fun onCreate() {
        super.onCreate()
        ApiLogger.log("FCM", "FCM onCreate")
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The save happens only after the observable emits, not inside onNewToken itself. The
        // returned subscription is not kept, so it cannot be cancelled from here.
        LetsBaseApplication.INSTANCE.createInitObservable().subscribe({ isSuccess: Boolean? -> saveTokenIfChanged(token, isSuccess) }) { error: Throwable -> handleTokenError(error) }
    }
}

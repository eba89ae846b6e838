/*
 * Lets an activity pass a received intent, which may be null, on to a fragment.
 */
package proxy.ipc.ui.base

import android.content.Intent

/**
 * A fragment that takes the intents its activity receives.
 */
interface IntentHandler {
    fun handleIntent(intent: Intent?)
}

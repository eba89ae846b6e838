/*
 * log writes the message to logcat at info level under the given tag.
 */
package lib.shared.app.base.util

import android.util.Log

/**
 * Logcat lines of the app's API and flow tracing.
 */
object ApiLogger {

    @JvmStatic
    fun log(tag: String, msg: String) {
        Log.i(tag, msg)
    }
}

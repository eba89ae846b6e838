/*
 * Forwards d and e to android.util.Log; the throwable for e is optional and may be null.
 */
package com.valtavo.app.base.util

import android.util.Log

/**
 * Logcat output for the app's own debug lines.
 */
object LogUtil {

    @JvmStatic
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, msg: String, e: Throwable? = null) {
        Log.e(tag, msg, e)
    }
}

/*
 * init() stores SystemClock.elapsedRealtime(), and startElapsed stays 0 until it runs.
 */
package com.valtavo.app.base.util

import android.os.SystemClock

/**
 * Marks the moment the process started the app, for start-up timings.
 */
object AppStartup {

    var startElapsed: Long = 0L
        private set

    @JvmStatic
    fun init() {
        startElapsed = SystemClock.elapsedRealtime()
    }
}

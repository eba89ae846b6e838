/*
 * isStarted becomes true on the first start(), which logs once.
 */
package com.valtavo.app.base.util.report

import com.valtavo.app.base.util.LogRecorder

/**
 * Starts reporting for this process once; later calls do nothing.
 */
object ReportManager {

    @Volatile
    var isStarted = false
        private set

    /**
     * The check and the set happen under one lock, so two concurrent first calls start reporting
     * only once.
     */
    @JvmStatic
    @Synchronized
    fun start() {
        if (isStarted) return
        isStarted = true
        LogRecorder.log("ReportManager started")
    }
}

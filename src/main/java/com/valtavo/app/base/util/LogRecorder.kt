/*
 * init() points logFile at files/logs/app.log. log() formats a timestamped line, with an optional
 * stack trace, and appends it to that file.
 */
package com.valtavo.app.base.util

import com.valtavo.logic.core.application.LetsBaseApplication
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Appends lines to the app's log file, files/logs/app.log; callers write logcat themselves.
 * Lines logged before init() are not kept.
 */
object LogRecorder {

    @Volatile
    private var logFile: File? = null

    @JvmStatic
    fun init() {
        val dir = File(LetsBaseApplication.INSTANCE.filesDir, "logs")
        // mkdirs returns false when the directory already exists, and that result is not needed.
        dir.mkdirs()
        logFile = File(dir, "app.log")
    }

    @JvmStatic
    fun getLogFile(): File? = logFile

    @JvmStatic
    @JvmOverloads
    fun log(msg: String, e: Throwable? = null) {
        val file = logFile ?: return
        // A new SimpleDateFormat is made on each call because that class is not thread-safe.
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        // A throwable adds " | " and its full stack trace, so one entry can span several lines of
        // the file.
        val line = "$time $msg" + (e?.let { " | " + it.stackTraceToString() } ?: "") + "\n"
        // Locking on the object stops lines from two threads interleaving in the file.
        synchronized(this) {
            file.appendText(line)
        }
    }
}

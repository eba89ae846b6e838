/*
 * check() throws IllegalStateException when the calling thread's looper is the main looper; a
 * thread with no looper passes.
 */
package app.util

import android.os.Looper

/**
 * Database work is refused on the main thread.
 */
object CallGuard {

    @JvmStatic
    fun check() {
        check(Looper.myLooper() != Looper.getMainLooper()) { "database work on the main thread" }
    }
}

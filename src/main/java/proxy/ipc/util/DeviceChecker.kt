/*
 * Two checks on how and where the app runs: whether it runs as another Android user, and whether
 * the build properties look like the emulator's.
 */
package proxy.ipc.util

import android.content.Context
import android.os.Build

object DeviceChecker {

    private val USER_DATA_DIR = Regex("/data/user/(\\d+)/")

    /**
     * A cloned ("dual") app runs as a secondary Android user, so its data lies under
     * /data/user/N with N other than 0.
     */
    @JvmStatic
    fun isDualApp(context: Context): Boolean {
        // /data/user/10/app/files gives user 10 and true. A path without /data/user/N/, such as
        // /data/data/app/files, gives false.
        val user = USER_DATA_DIR.find(context.filesDir.absolutePath)?.groupValues?.get(1) ?: return false
        return user != "0"
    }

    /**
     * The build properties that the Android emulator sets.
     */
    @JvmStatic
    fun isEmulator(context: Context): Boolean {
        // Only Build fields are read; the context is not used.
        return Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.contains("emulator") ||
            Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu" ||
            Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") ||
            Build.PRODUCT.startsWith("sdk")
    }
}

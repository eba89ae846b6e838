/*
 * Stores the install time once: the key is written only while it is unset or zero, so later calls
 * keep the first value.
 */
package proxy.ipc.launch

import com.valtavo.logic.core.application.LetsBaseApplication

object LaunchTimer {

    /**
     * Keeps the time of the install event, once.
     */
    @JvmStatic
    fun recordInstallTime(time: Long) {
        if (LetsBaseApplication.MK.decodeLong("install_time", 0L) == 0L) {
            LetsBaseApplication.MK.encode("install_time", time)
        }
    }
}

/*
 * Keeps one shared instance that reads and writes the MK key-value store through
 * LetsBaseApplication: the user's country code and the connection seconds.
 */
package proxy.ipc.data

import com.valtavo.app.base.util.DeviceInfo
import com.valtavo.logic.core.application.LetsBaseApplication

/**
 * The user's country, and the seconds that one connection or extension grants.
 */
class CountryManager private constructor() {

    /**
     * The country the back end gave at login, else the device's; lower case.
     */
    fun countryCode(): String =
        LetsBaseApplication.MK.decodeString("user_country", "").ifEmpty { DeviceInfo.getCountry().lowercase() }

    /**
     * Gives 1800 seconds when no value has been stored.
     */
    fun remainingSeconds(): Long =
        LetsBaseApplication.MK.decodeLong("CONNECT_DURATION_SECONDS", DEFAULT_CONNECT_SECONDS)

    /**
     * Stores the config's value; true when it changed.
     */
    fun setRemainingSeconds(seconds: Long): Boolean {
        // An equal value writes nothing and returns false: storing 600 twice gives true, then
        // false, so callers can act on real changes only.
        if (seconds == remainingSeconds()) return false
        LetsBaseApplication.MK.encode("CONNECT_DURATION_SECONDS", seconds)
        return true
    }

    companion object {
        const val DEFAULT_CONNECT_SECONDS = 1800L

        private val INSTANCE = CountryManager()

        @JvmStatic
        fun instance(): CountryManager = INSTANCE
    }
}

/*
 * Holds a flavour's settings. Only isDebug and the values behind the four getters are kept; the
 * other constructor arguments are taken and dropped, which is what the UNUSED_PARAMETER
 * suppression covers.
 */
package proxy.ipc.config

/**
 * The settings that an app flavour gives LetsBaseApplication: its ids, its API hosts with their
 * fallback addresses, the default node list, and its feature switches.
 */
@Suppress("UNUSED_PARAMETER")
class AppConfig(
    packageName: String,
    val isDebug: Boolean,
    apiHostOne: String,
    apiHostOneIps: String,
    apiHostTwo: String,
    apiHostTwoIps: String,
    apiHostThree: String,
    apiHostThreeIps: String,
    defaultNodes: String,
    private val pushEnabled: Boolean,
    private val appId: String,
    private val admobApplicationId: String,
    adsEnabled: Boolean,
    private val apiMonitorEnabled: Boolean,
) {

    fun getAppId(): String = appId

    fun getAdmobApplicationId(): String = admobApplicationId

    fun isPushEnabled(): Boolean = pushEnabled

    fun isApiMonitorEnabled(): Boolean = apiMonitorEnabled
}

/*
 * start() counts its calls in startCount and logs the current process name through ApiLogger.
 */
package lib.shared.app.base.util

import com.valtavo.app.base.util.ProcessUtil

/**
 * Marks that the test process service has started, and in which process.
 */
object TestProcessHelper {

    @Volatile
    var startCount = 0
        private set

    @JvmStatic
    fun start() {
        startCount++
        ApiLogger.log("TestProcessHelper", "start in process ${ProcessUtil.getProcessName()}")
    }
}

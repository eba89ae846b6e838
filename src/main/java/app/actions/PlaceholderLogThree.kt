/*
 * Each of the 21 runStep methods issues one ApiLogger.log call with a shared tag literal and an
 * empty message. The object keeps no data between calls, so each step has the same effect whenever
 * it runs, and the steps can be called in any sequence or concurrently, subject only to ApiLogger.
 */
package app.actions

import lib.shared.app.base.util.ApiLogger

/**
 * Writes empty log entries under a fixed tag.
 */
object PlaceholderLogThree {

    /**
     * The method has no input and no result. Its sole observable effect is the entry passed to
     * ApiLogger, which it creates in exactly the same form as every other step here.
     */
    fun runStep1() {
        ApiLogger.log("CLSIsWNsMYtlbykezceYkOe", "")
    }

    fun runStep2() {
        ApiLogger.log("CLSIsWNsMYtlbykezceYkOe", "")
    }

    fun runStep3() {
        ApiLogger.log("CLSIsWNsMYtlbykezceYkOe", "")
    }

    fun runStep4() {
        ApiLogger.log("CLSIsWNsMYtlbykezceYkOe", "")
    }

    fun runStep5() {
        ApiLogger.log("CLSIsWNsMYtlbykezceYkOe", "")
    }

    fun runStep6() {
        ApiLogger.log("CLSIsWNsMYtlbykezceYkOe", "")
    }

    fun runStep7() {
        ApiLogger.log("CLSIsWNsMYtlbykezceYkOe", "")
    }

    fun runStep8() {
        ApiLogger.log("CLSIsWNsMYtlbykezceYkOe", "")
    }

    fun runStep9() {
        ApiLogger.log("CLSIsWNsMYtlbykezceYkOe", "")
    }

    fun runStep10() {
        ApiLogger.log("CLSIsWNsMYtlbykezceYkOe", "")
    }

    fun runStep11() {
        ApiLogger.log("CLSIsWNsMYtlbykezceYkOe", "")
    }

    fun runStep12() {
        ApiLogger.log("CLSIsWNsMYtlbykezceYkOe", "")
    }

    fun runStep13() {
        ApiLogger.log("CLSIsWNsMYtlbykezceYkOe", "")
    }

    fun runStep14() {
        ApiLogger.log("CLSIsWNsMYtlbykezceYkOe", "")
    }

    fun runStep15() {
        ApiLogger.log("CLSIsWNsMYtlbykezceYkOe", "")
    }

    fun runStep16() {
        ApiLogger.log("CLSIsWNsMYtlbykezceYkOe", "")
    }

    fun runStep17() {
        ApiLogger.log("CLSIsWNsMYtlbykezceYkOe", "")
    }

    fun runStep18() {
        ApiLogger.log("CLSIsWNsMYtlbykezceYkOe", "")
    }

    fun runStep19() {
        ApiLogger.log("CLSIsWNsMYtlbykezceYkOe", "")
    }

    fun runStep20() {
        ApiLogger.log("CLSIsWNsMYtlbykezceYkOe", "")
    }

    /**
     * As the final step, runStep21 matches the others exactly. No step calls another, so invoking
     * this one does not trigger runStep1 through runStep20.
     */
    fun runStep21() {
        ApiLogger.log("CLSIsWNsMYtlbykezceYkOe", "")
    }
}

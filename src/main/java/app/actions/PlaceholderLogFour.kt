/*
 * Each of the 20 runStep methods sends ApiLogger.log a single entry made of this object's tag
 * literal and an empty message. The object holds nothing between calls, so each step's outcome
 * depends only on ApiLogger and not on which steps ran before.
 */
package app.actions

import lib.shared.app.base.util.ApiLogger

/**
 * Writes empty log entries under a fixed tag.
 */
object PlaceholderLogFour {

    /**
     * As a Kotlin object this is one instance, created on first access. Calling runStep1 therefore
     * does no setup beyond that first access and goes straight to the log call, as every other
     * step does.
     */
    fun runStep1() {
        ApiLogger.log("CLSPampnXxFXhdqKjCWGr", "")
    }

    fun runStep2() {
        ApiLogger.log("CLSPampnXxFXhdqKjCWGr", "")
    }

    fun runStep3() {
        ApiLogger.log("CLSPampnXxFXhdqKjCWGr", "")
    }

    fun runStep4() {
        ApiLogger.log("CLSPampnXxFXhdqKjCWGr", "")
    }

    fun runStep5() {
        ApiLogger.log("CLSPampnXxFXhdqKjCWGr", "")
    }

    fun runStep6() {
        ApiLogger.log("CLSPampnXxFXhdqKjCWGr", "")
    }

    fun runStep7() {
        ApiLogger.log("CLSPampnXxFXhdqKjCWGr", "")
    }

    fun runStep8() {
        ApiLogger.log("CLSPampnXxFXhdqKjCWGr", "")
    }

    fun runStep9() {
        ApiLogger.log("CLSPampnXxFXhdqKjCWGr", "")
    }

    fun runStep10() {
        ApiLogger.log("CLSPampnXxFXhdqKjCWGr", "")
    }

    fun runStep11() {
        ApiLogger.log("CLSPampnXxFXhdqKjCWGr", "")
    }

    fun runStep12() {
        ApiLogger.log("CLSPampnXxFXhdqKjCWGr", "")
    }

    fun runStep13() {
        ApiLogger.log("CLSPampnXxFXhdqKjCWGr", "")
    }

    fun runStep14() {
        ApiLogger.log("CLSPampnXxFXhdqKjCWGr", "")
    }

    fun runStep15() {
        ApiLogger.log("CLSPampnXxFXhdqKjCWGr", "")
    }

    fun runStep16() {
        ApiLogger.log("CLSPampnXxFXhdqKjCWGr", "")
    }

    fun runStep17() {
        ApiLogger.log("CLSPampnXxFXhdqKjCWGr", "")
    }

    fun runStep18() {
        ApiLogger.log("CLSPampnXxFXhdqKjCWGr", "")
    }

    fun runStep19() {
        ApiLogger.log("CLSPampnXxFXhdqKjCWGr", "")
    }

    fun runStep20() {
        ApiLogger.log("CLSPampnXxFXhdqKjCWGr", "")
    }
}

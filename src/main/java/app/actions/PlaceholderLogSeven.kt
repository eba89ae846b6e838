/*
 * Each of the 21 runStep methods writes one entry through ApiLogger.log with the same tag literal
 * and an empty message, and returns Unit. No state is kept here, so repeating a step or skipping
 * one changes only the number of entries ApiLogger receives.
 */
package app.actions

import lib.shared.app.base.util.ApiLogger

/**
 * Writes empty log entries under a fixed tag.
 */
object PlaceholderLogSeven {

    /**
     * Any failure inside ApiLogger.log is not handled here and passes straight to whoever called
     * the step. The same applies to runStep2 through runStep21.
     */
    fun runStep1() {
        ApiLogger.log("CLSbAXdAmPztGYbcGISRRA", "")
    }

    fun runStep2() {
        ApiLogger.log("CLSbAXdAmPztGYbcGISRRA", "")
    }

    fun runStep3() {
        ApiLogger.log("CLSbAXdAmPztGYbcGISRRA", "")
    }

    fun runStep4() {
        ApiLogger.log("CLSbAXdAmPztGYbcGISRRA", "")
    }

    fun runStep5() {
        ApiLogger.log("CLSbAXdAmPztGYbcGISRRA", "")
    }

    fun runStep6() {
        ApiLogger.log("CLSbAXdAmPztGYbcGISRRA", "")
    }

    fun runStep7() {
        ApiLogger.log("CLSbAXdAmPztGYbcGISRRA", "")
    }

    fun runStep8() {
        ApiLogger.log("CLSbAXdAmPztGYbcGISRRA", "")
    }

    fun runStep9() {
        ApiLogger.log("CLSbAXdAmPztGYbcGISRRA", "")
    }

    fun runStep10() {
        ApiLogger.log("CLSbAXdAmPztGYbcGISRRA", "")
    }

    fun runStep11() {
        ApiLogger.log("CLSbAXdAmPztGYbcGISRRA", "")
    }

    fun runStep12() {
        ApiLogger.log("CLSbAXdAmPztGYbcGISRRA", "")
    }

    fun runStep13() {
        ApiLogger.log("CLSbAXdAmPztGYbcGISRRA", "")
    }

    fun runStep14() {
        ApiLogger.log("CLSbAXdAmPztGYbcGISRRA", "")
    }

    fun runStep15() {
        ApiLogger.log("CLSbAXdAmPztGYbcGISRRA", "")
    }

    fun runStep16() {
        ApiLogger.log("CLSbAXdAmPztGYbcGISRRA", "")
    }

    fun runStep17() {
        ApiLogger.log("CLSbAXdAmPztGYbcGISRRA", "")
    }

    fun runStep18() {
        ApiLogger.log("CLSbAXdAmPztGYbcGISRRA", "")
    }

    fun runStep19() {
        ApiLogger.log("CLSbAXdAmPztGYbcGISRRA", "")
    }

    fun runStep20() {
        ApiLogger.log("CLSbAXdAmPztGYbcGISRRA", "")
    }

    /**
     * This is the last of the 21 steps. Adding another means copying the same one-line body with
     * this object's tag literal, so that all of its entries stay under a single tag.
     */
    fun runStep21() {
        ApiLogger.log("CLSbAXdAmPztGYbcGISRRA", "")
    }
}

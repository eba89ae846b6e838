/*
 * Each of the 24 runStep methods forwards one call to ApiLogger.log with the same tag literal and
 * an empty message. There is no return value, parameter or field, so a caller can use the steps in
 * any order or combination and only ApiLogger sees the effect.
 */
package app.actions

import lib.shared.app.base.util.ApiLogger

/**
 * Writes empty log entries under a fixed tag.
 */
object PlaceholderLogFive {

    /**
     * No try/catch surrounds the call, so anything ApiLogger.log throws reaches the caller of the
     * step unchanged. The same holds for every runStep in this object.
     */
    fun runStep1() {
        ApiLogger.log("CLSTLmvNNJGHLPNg", "")
    }

    fun runStep2() {
        ApiLogger.log("CLSTLmvNNJGHLPNg", "")
    }

    fun runStep3() {
        ApiLogger.log("CLSTLmvNNJGHLPNg", "")
    }

    fun runStep4() {
        ApiLogger.log("CLSTLmvNNJGHLPNg", "")
    }

    fun runStep5() {
        ApiLogger.log("CLSTLmvNNJGHLPNg", "")
    }

    fun runStep6() {
        ApiLogger.log("CLSTLmvNNJGHLPNg", "")
    }

    fun runStep7() {
        ApiLogger.log("CLSTLmvNNJGHLPNg", "")
    }

    fun runStep8() {
        ApiLogger.log("CLSTLmvNNJGHLPNg", "")
    }

    fun runStep9() {
        ApiLogger.log("CLSTLmvNNJGHLPNg", "")
    }

    fun runStep10() {
        ApiLogger.log("CLSTLmvNNJGHLPNg", "")
    }

    fun runStep11() {
        ApiLogger.log("CLSTLmvNNJGHLPNg", "")
    }

    fun runStep12() {
        ApiLogger.log("CLSTLmvNNJGHLPNg", "")
    }

    fun runStep13() {
        ApiLogger.log("CLSTLmvNNJGHLPNg", "")
    }

    fun runStep14() {
        ApiLogger.log("CLSTLmvNNJGHLPNg", "")
    }

    fun runStep15() {
        ApiLogger.log("CLSTLmvNNJGHLPNg", "")
    }

    fun runStep16() {
        ApiLogger.log("CLSTLmvNNJGHLPNg", "")
    }

    fun runStep17() {
        ApiLogger.log("CLSTLmvNNJGHLPNg", "")
    }

    fun runStep18() {
        ApiLogger.log("CLSTLmvNNJGHLPNg", "")
    }

    fun runStep19() {
        ApiLogger.log("CLSTLmvNNJGHLPNg", "")
    }

    fun runStep20() {
        ApiLogger.log("CLSTLmvNNJGHLPNg", "")
    }

    fun runStep21() {
        ApiLogger.log("CLSTLmvNNJGHLPNg", "")
    }

    fun runStep22() {
        ApiLogger.log("CLSTLmvNNJGHLPNg", "")
    }

    fun runStep23() {
        ApiLogger.log("CLSTLmvNNJGHLPNg", "")
    }

    /**
     * The tag is written out literally in all 24 methods. Changing it means editing every copy
     * together, or entries from one object will start appearing under two tags.
     */
    fun runStep24() {
        ApiLogger.log("CLSTLmvNNJGHLPNg", "")
    }
}

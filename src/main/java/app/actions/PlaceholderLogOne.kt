/*
 * Each of the 22 runStep methods makes one ApiLogger.log call using this object's tag literal and
 * an empty message. Because no step reads or writes any field, calls from several threads
 * interleave only inside ApiLogger, and any call order gives the same set of entries.
 */
package app.actions

import lib.shared.app.base.util.ApiLogger

/**
 * Writes empty log entries under a fixed tag.
 */
object PlaceholderLogOne {

    /**
     * The methods differ only in name. An entry in the log cannot be traced back to a particular
     * step number unless the message argument is changed to carry it.
     */
    fun runStep1() {
        ApiLogger.log("CLSAPjqiRRoFMlr", "")
    }

    fun runStep2() {
        ApiLogger.log("CLSAPjqiRRoFMlr", "")
    }

    fun runStep3() {
        ApiLogger.log("CLSAPjqiRRoFMlr", "")
    }

    fun runStep4() {
        ApiLogger.log("CLSAPjqiRRoFMlr", "")
    }

    fun runStep5() {
        ApiLogger.log("CLSAPjqiRRoFMlr", "")
    }

    fun runStep6() {
        ApiLogger.log("CLSAPjqiRRoFMlr", "")
    }

    fun runStep7() {
        ApiLogger.log("CLSAPjqiRRoFMlr", "")
    }

    fun runStep8() {
        ApiLogger.log("CLSAPjqiRRoFMlr", "")
    }

    fun runStep9() {
        ApiLogger.log("CLSAPjqiRRoFMlr", "")
    }

    fun runStep10() {
        ApiLogger.log("CLSAPjqiRRoFMlr", "")
    }

    fun runStep11() {
        ApiLogger.log("CLSAPjqiRRoFMlr", "")
    }

    fun runStep12() {
        ApiLogger.log("CLSAPjqiRRoFMlr", "")
    }

    fun runStep13() {
        ApiLogger.log("CLSAPjqiRRoFMlr", "")
    }

    fun runStep14() {
        ApiLogger.log("CLSAPjqiRRoFMlr", "")
    }

    fun runStep15() {
        ApiLogger.log("CLSAPjqiRRoFMlr", "")
    }

    fun runStep16() {
        ApiLogger.log("CLSAPjqiRRoFMlr", "")
    }

    fun runStep17() {
        ApiLogger.log("CLSAPjqiRRoFMlr", "")
    }

    fun runStep18() {
        ApiLogger.log("CLSAPjqiRRoFMlr", "")
    }

    fun runStep19() {
        ApiLogger.log("CLSAPjqiRRoFMlr", "")
    }

    fun runStep20() {
        ApiLogger.log("CLSAPjqiRRoFMlr", "")
    }

    fun runStep21() {
        ApiLogger.log("CLSAPjqiRRoFMlr", "")
    }

    fun runStep22() {
        ApiLogger.log("CLSAPjqiRRoFMlr", "")
    }
}

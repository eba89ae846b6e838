/*
 * Each of the 23 runStep methods makes exactly one ApiLogger.log call with this object's tag
 * literal and an empty message, and does nothing else. The object has no fields, so the calls
 * share no state here, need no particular order and may be repeated freely.
 */
package app.actions

import lib.shared.app.base.util.ApiLogger

/**
 * Writes empty log entries under a fixed tag.
 */
object PlaceholderLogEight {

    /**
     * Nothing in the entry says which step wrote it, so runStep1 and runStep23 produce identical
     * log lines. Give each step its own message if the output must tell them apart.
     */
    fun runStep1() {
        ApiLogger.log("CLSnGuAMAeOvS", "")
    }

    fun runStep2() {
        ApiLogger.log("CLSnGuAMAeOvS", "")
    }

    fun runStep3() {
        ApiLogger.log("CLSnGuAMAeOvS", "")
    }

    fun runStep4() {
        ApiLogger.log("CLSnGuAMAeOvS", "")
    }

    fun runStep5() {
        ApiLogger.log("CLSnGuAMAeOvS", "")
    }

    fun runStep6() {
        ApiLogger.log("CLSnGuAMAeOvS", "")
    }

    fun runStep7() {
        ApiLogger.log("CLSnGuAMAeOvS", "")
    }

    fun runStep8() {
        ApiLogger.log("CLSnGuAMAeOvS", "")
    }

    fun runStep9() {
        ApiLogger.log("CLSnGuAMAeOvS", "")
    }

    fun runStep10() {
        ApiLogger.log("CLSnGuAMAeOvS", "")
    }

    fun runStep11() {
        ApiLogger.log("CLSnGuAMAeOvS", "")
    }

    fun runStep12() {
        ApiLogger.log("CLSnGuAMAeOvS", "")
    }

    fun runStep13() {
        ApiLogger.log("CLSnGuAMAeOvS", "")
    }

    fun runStep14() {
        ApiLogger.log("CLSnGuAMAeOvS", "")
    }

    fun runStep15() {
        ApiLogger.log("CLSnGuAMAeOvS", "")
    }

    fun runStep16() {
        ApiLogger.log("CLSnGuAMAeOvS", "")
    }

    fun runStep17() {
        ApiLogger.log("CLSnGuAMAeOvS", "")
    }

    fun runStep18() {
        ApiLogger.log("CLSnGuAMAeOvS", "")
    }

    fun runStep19() {
        ApiLogger.log("CLSnGuAMAeOvS", "")
    }

    fun runStep20() {
        ApiLogger.log("CLSnGuAMAeOvS", "")
    }

    fun runStep21() {
        ApiLogger.log("CLSnGuAMAeOvS", "")
    }

    fun runStep22() {
        ApiLogger.log("CLSnGuAMAeOvS", "")
    }

    fun runStep23() {
        ApiLogger.log("CLSnGuAMAeOvS", "")
    }
}

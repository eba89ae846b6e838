/*
 * Each of the 24 runStep methods makes a single ApiLogger.log call with this object's tag literal
 * and an empty message. There are no fields, parameters or return values, so the steps depend on
 * no shared state or call order, and each call adds exactly one entry through ApiLogger.
 */
package app.actions

import lib.shared.app.base.util.ApiLogger

/**
 * Writes empty log entries under a fixed tag.
 */
object PlaceholderLogTwo {

    /**
     * No step handles exceptions, so a failure in ApiLogger.log propagates to the caller of
     * whichever step ran. The entry records nothing that identifies the step, so all 24 steps
     * produce interchangeable log lines.
     */
    fun runStep1() {
        ApiLogger.log("CLSIZJbWsABlnZvCPCZ", "")
    }

    fun runStep2() {
        ApiLogger.log("CLSIZJbWsABlnZvCPCZ", "")
    }

    fun runStep3() {
        ApiLogger.log("CLSIZJbWsABlnZvCPCZ", "")
    }

    fun runStep4() {
        ApiLogger.log("CLSIZJbWsABlnZvCPCZ", "")
    }

    fun runStep5() {
        ApiLogger.log("CLSIZJbWsABlnZvCPCZ", "")
    }

    fun runStep6() {
        ApiLogger.log("CLSIZJbWsABlnZvCPCZ", "")
    }

    fun runStep7() {
        ApiLogger.log("CLSIZJbWsABlnZvCPCZ", "")
    }

    fun runStep8() {
        ApiLogger.log("CLSIZJbWsABlnZvCPCZ", "")
    }

    fun runStep9() {
        ApiLogger.log("CLSIZJbWsABlnZvCPCZ", "")
    }

    fun runStep10() {
        ApiLogger.log("CLSIZJbWsABlnZvCPCZ", "")
    }

    fun runStep11() {
        ApiLogger.log("CLSIZJbWsABlnZvCPCZ", "")
    }

    fun runStep12() {
        ApiLogger.log("CLSIZJbWsABlnZvCPCZ", "")
    }

    fun runStep13() {
        ApiLogger.log("CLSIZJbWsABlnZvCPCZ", "")
    }

    fun runStep14() {
        ApiLogger.log("CLSIZJbWsABlnZvCPCZ", "")
    }

    fun runStep15() {
        ApiLogger.log("CLSIZJbWsABlnZvCPCZ", "")
    }

    fun runStep16() {
        ApiLogger.log("CLSIZJbWsABlnZvCPCZ", "")
    }

    fun runStep17() {
        ApiLogger.log("CLSIZJbWsABlnZvCPCZ", "")
    }

    fun runStep18() {
        ApiLogger.log("CLSIZJbWsABlnZvCPCZ", "")
    }

    fun runStep19() {
        ApiLogger.log("CLSIZJbWsABlnZvCPCZ", "")
    }

    fun runStep20() {
        ApiLogger.log("CLSIZJbWsABlnZvCPCZ", "")
    }

    fun runStep21() {
        ApiLogger.log("CLSIZJbWsABlnZvCPCZ", "")
    }

    fun runStep22() {
        ApiLogger.log("CLSIZJbWsABlnZvCPCZ", "")
    }

    fun runStep23() {
        ApiLogger.log("CLSIZJbWsABlnZvCPCZ", "")
    }

    /**
     * The tag literal is repeated verbatim in every method. Keep all 24 copies identical when
     * editing, or this object's entries will no longer share one tag.
     */
    fun runStep24() {
        ApiLogger.log("CLSIZJbWsABlnZvCPCZ", "")
    }
}

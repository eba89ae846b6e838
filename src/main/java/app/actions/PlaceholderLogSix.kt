/*
 * Each of the 22 runStep methods passes this object's tag literal and an empty message to
 * ApiLogger.log and nothing more. With no fields and no parameters, every call is independent of
 * the others: the steps need no order, and calling one twice yields two identical entries.
 */
package app.actions

import lib.shared.app.base.util.ApiLogger

/**
 * Writes empty log entries under a fixed tag.
 */
object PlaceholderLogSix {

    /**
     * runStep1 does nothing that the other 21 steps do not also do. In the output, only the tag
     * marks an entry as coming from this object, and no part of it identifies the step that wrote
     * it.
     */
    fun runStep1() {
        ApiLogger.log("CLSWIEbUxYsFpRqZslzJ", "")
    }

    fun runStep2() {
        ApiLogger.log("CLSWIEbUxYsFpRqZslzJ", "")
    }

    fun runStep3() {
        ApiLogger.log("CLSWIEbUxYsFpRqZslzJ", "")
    }

    fun runStep4() {
        ApiLogger.log("CLSWIEbUxYsFpRqZslzJ", "")
    }

    fun runStep5() {
        ApiLogger.log("CLSWIEbUxYsFpRqZslzJ", "")
    }

    fun runStep6() {
        ApiLogger.log("CLSWIEbUxYsFpRqZslzJ", "")
    }

    fun runStep7() {
        ApiLogger.log("CLSWIEbUxYsFpRqZslzJ", "")
    }

    fun runStep8() {
        ApiLogger.log("CLSWIEbUxYsFpRqZslzJ", "")
    }

    fun runStep9() {
        ApiLogger.log("CLSWIEbUxYsFpRqZslzJ", "")
    }

    fun runStep10() {
        ApiLogger.log("CLSWIEbUxYsFpRqZslzJ", "")
    }

    fun runStep11() {
        ApiLogger.log("CLSWIEbUxYsFpRqZslzJ", "")
    }

    fun runStep12() {
        ApiLogger.log("CLSWIEbUxYsFpRqZslzJ", "")
    }

    fun runStep13() {
        ApiLogger.log("CLSWIEbUxYsFpRqZslzJ", "")
    }

    fun runStep14() {
        ApiLogger.log("CLSWIEbUxYsFpRqZslzJ", "")
    }

    fun runStep15() {
        ApiLogger.log("CLSWIEbUxYsFpRqZslzJ", "")
    }

    fun runStep16() {
        ApiLogger.log("CLSWIEbUxYsFpRqZslzJ", "")
    }

    fun runStep17() {
        ApiLogger.log("CLSWIEbUxYsFpRqZslzJ", "")
    }

    fun runStep18() {
        ApiLogger.log("CLSWIEbUxYsFpRqZslzJ", "")
    }

    fun runStep19() {
        ApiLogger.log("CLSWIEbUxYsFpRqZslzJ", "")
    }

    fun runStep20() {
        ApiLogger.log("CLSWIEbUxYsFpRqZslzJ", "")
    }

    fun runStep21() {
        ApiLogger.log("CLSWIEbUxYsFpRqZslzJ", "")
    }

    /**
     * The tag literal appears once in every step. Editing it in only some of them would split this
     * object's entries across two tags.
     */
    fun runStep22() {
        ApiLogger.log("CLSWIEbUxYsFpRqZslzJ", "")
    }
}

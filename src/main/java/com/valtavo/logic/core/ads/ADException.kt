/*
 * Ad failure exception that carries a string error code beside its message; isNoFillError treats
 * three codes as no-fill, including the code used by the VPN-change factory.
 */
package com.valtavo.logic.core.ads

/**
 * AdException
 */
open class ADException(val errorCode: String, exceptionMessage: String) : Exception(exceptionMessage) {

    fun isNoFillError() : Boolean {
        return errorCode == "ERROR_CODE_MEDIATION_NO_FILL" || errorCode == "ERROR_CODE_NO_FILL" || errorCode == "INNER_ERROR_CONNECTION"
    }

    companion object {

        fun vpnStatusChangeException(): ADException {
            return ADException(
                "INNER_ERROR_CONNECTION",
                "failed cause by vpn status change"
            )
        }

    }
}

/*
 * Maps a LoadAdError code to a fixed name and wraps that name with the error's message in an
 * ADException.
 */
package com.valtavo.app.core.ads

import com.google.android.gms.ads.LoadAdError
import com.valtavo.logic.core.ads.ADException

/**
 * Names a Mobile Ads load error by its code, as ADException.isNoFillError reads them.
 */
object AdErrorConverter {

    @JvmStatic
    fun toADException(error: LoadAdError): ADException {
        // Unknown codes keep their number; for example, code 5 becomes ERROR_CODE_5.
        val name = when (error.code) {
            0 -> "ERROR_CODE_INTERNAL_ERROR"
            1 -> "ERROR_CODE_INVALID_REQUEST"
            2 -> "ERROR_CODE_NETWORK_ERROR"
            3 -> "ERROR_CODE_NO_FILL"
            8 -> "ERROR_CODE_APP_ID_MISSING"
            9 -> "ERROR_CODE_MEDIATION_NO_FILL"
            else -> "ERROR_CODE_" + error.code
        }
        return ADException(name, error.message)
    }
}

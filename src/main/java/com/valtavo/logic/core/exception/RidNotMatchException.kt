package com.valtavo.logic.core.exception

/**
 * Carries the code it was given, with the fixed message "Rid Not Match".
 */
class RidNotMatchException(override val code: Int) : BaseException(code, "Rid Not Match")

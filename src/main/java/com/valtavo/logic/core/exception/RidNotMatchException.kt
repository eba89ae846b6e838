package com.valtavo.logic.core.exception

/**
 * The code getter returns code2, which is the same value passed up, so both agree.
 */
class RidNotMatchException(val code2: Int) : BaseException(code2, "Rid Not Match") {
    override val code: Int
        get() = this.code2
}

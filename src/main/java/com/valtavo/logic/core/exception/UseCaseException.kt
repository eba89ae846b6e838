package com.valtavo.logic.core.exception

/**
 * retryable defaults to false. code and message read code3 and message2, which match what the base
 * received.
 */
class UseCaseException(
    val code3: Int,
    val message2: String?,
    val retryable: Boolean = false
) : BaseException(code3, message2) {
    override val code: Int
        get() = this.code3
    override val message: String?
        get() = this.message2
}

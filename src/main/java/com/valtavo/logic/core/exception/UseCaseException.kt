package com.valtavo.logic.core.exception

/**
 * retryable defaults to false. code and message are the values the base received.
 */
class UseCaseException(
    override val code: Int,
    override val message: String?,
    val retryable: Boolean = false
) : BaseException(code, message)

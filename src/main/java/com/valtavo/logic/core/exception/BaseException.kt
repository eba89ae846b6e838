/*
 * Base exception that carries an integer code alongside the message passed to Exception.
 */
package com.valtavo.logic.core.exception

open class BaseException(
    open val code: Int,
    override val message: String?
) : Exception(message)

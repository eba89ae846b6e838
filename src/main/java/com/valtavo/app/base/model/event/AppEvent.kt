/*
 * An immutable carrier pairing an AppEventType with a message, read back through getType and
 * getMessage.
 */
package com.valtavo.app.base.model.event

/**
 * An app-wide EventBus event: its type and a free-form message.
 */
class AppEvent(private val type: AppEventType, private val message: String) {

    fun getType(): AppEventType = type

    fun getMessage(): String = message
}

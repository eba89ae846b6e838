// Stand-in for the support-chat SDK's user attributes: the real library isn't available here
// (a hosted service).
package io.intercom.android.sdk

class UserAttributes private constructor(val customAttributes: Map<String, Any?>) {
    class Builder {
        private val attributes = LinkedHashMap<String, Any?>()

        fun withCustomAttribute(key: String, value: Any?): Builder {
            // Any value kept; the SDK drops unsupported types.
            attributes[key] = value
            return this
        }

        fun build(): UserAttributes = UserAttributes(LinkedHashMap(attributes))
    }
}

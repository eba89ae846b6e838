// Stand-in for the support-chat SDK's user registration: the real library isn't available here
// (a hosted service).
package io.intercom.android.sdk.identity

import io.intercom.android.sdk.UserAttributes

class Registration private constructor() {
    var userId: String? = null
        private set
    var attributes: UserAttributes? = null
        private set

    fun withUserId(userId: String): Registration {
        this.userId = userId
        return this
    }

    fun withUserAttributes(attributes: UserAttributes): Registration {
        this.attributes = attributes
        return this
    }

    companion object {
        @JvmStatic
        fun create(): Registration = Registration()
    }
}

/*
 * Fetches the MK key through SecureStorage, or creates and stores one, using the application
 * context.
 */
package com.valtavo.app.base.util

import com.valtavo.app.base.security.SecureStorage
import com.valtavo.logic.core.application.LetsBaseApplication
import java.util.UUID

/**
 * The key of the MK store: made once per install and kept in SecureStorage as "MKCryptKey", so
 * later launches open the store with it.
 */
object CryptKeyProvider {

    /**
     * Synchronized, so two concurrent first calls cannot each create and store a different key.
     */
    @JvmStatic
    @Synchronized
    fun getKey(): String {
        val app = LetsBaseApplication.INSTANCE
        SecureStorage.getString(app, "MKCryptKey", null)?.let { return it }
        // A UUID without dashes is 32 hex digits, and the first 16 of them form the key.
        val key = UUID.randomUUID().toString().replace("-", "").substring(0, 16)
        SecureStorage.putString(app, "MKCryptKey", key)
        return key
    }
}

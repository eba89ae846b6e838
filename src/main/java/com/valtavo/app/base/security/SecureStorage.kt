/*
 * Reads and writes strings in the private secure_storage SharedPreferences file, using the context
 * passed in.
 */
package com.valtavo.app.base.security

import android.content.Context

/**
 * Values kept apart from the MK store, in the app's private preferences, so they can be read
 * before MK is opened.
 */
object SecureStorage {

    private const val PREFS = "secure_storage"

    @JvmStatic
    fun getString(context: Context, key: String, defValue: String?): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, defValue)

    @JvmStatic
    fun putString(context: Context, key: String, value: String) {
        // commit() writes to disk synchronously before returning, rather than queueing the write
        // as apply() does.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit()
    }
}

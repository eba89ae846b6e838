/*
 * A process-wide singleton reached through getInstance(). init() emits whether the application has
 * a nonzero gid, and the Intercom checks read two string resources and an MK boolean.
 */
package com.valtavo.app.base.data

import com.valtavo.app.base.R
import com.valtavo.logic.core.application.LetsBaseApplication
import io.reactivex.rxjava3.core.Observable

/**
 * The signed-in account's settings. Intercom is available when its keys are configured, and
 * enabled unless the MK flag INTERCOM_ENABLED turns it off.
 */
class AccountManager private constructor() {

    fun init(): Observable<Boolean> {
        // fromCallable defers the gid read until subscription, so the emitted value reflects the
        // gid at that moment, not at the init() call.
        return Observable.fromCallable { LetsBaseApplication.INSTANCE.getGid() != 0L }
    }

    fun isIntercomAvailable(): Boolean {
        val app = LetsBaseApplication.INSTANCE
        return app.getString(R.string.intercom_api_key).isNotEmpty() && app.getString(R.string.intercom_app_id).isNotEmpty()
    }

    /**
     * A missing key defaults to true, so Intercom counts as enabled until the flag is stored as
     * false.
     */
    fun isIntercomEnabled(): Boolean = LetsBaseApplication.MK.decodeBool("INTERCOM_ENABLED", true)

    companion object {
        private val INSTANCE = AccountManager()

        @JvmStatic
        fun getInstance(): AccountManager = INSTANCE
    }
}

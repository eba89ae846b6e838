/*
 * prepare() reads the application's gid and passes it to AppsFlyer only when it is nonzero, so a
 * gid of 0 leaves the report held.
 */
package com.valtavo.app.base.util

import com.appsflyer.AppsFlyerLib
import com.valtavo.logic.core.application.LetsBaseApplication

/**
 * Hands the stored gid to AppsFlyer as its customer user id, which releases the launch report
 * that initSdks holds with waitForCustomerUserId(true).
 */
object UserIdHelper {

    @JvmStatic
    fun prepare() {
        val gid = LetsBaseApplication.INSTANCE.getGid()
        if (gid != 0L) {
            AppsFlyerLib.getInstance().setCustomerUserId(gid.toString())
        }
    }
}

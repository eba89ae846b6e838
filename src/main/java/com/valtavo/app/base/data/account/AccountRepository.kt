/*
 * A singleton that loads the legacy account id from MK in init() and posts a gid and rid pair to
 * the user/ids endpoint. legacyAccountId stays empty until init() runs. reportUserIds starts the
 * call itself and returns nothing, so callers learn the outcome only from the log.
 */
package com.valtavo.app.base.data.account

import com.google.gson.JsonObject
import com.valtavo.app.base.util.LogRecorder
import com.valtavo.logic.core.application.LetsBaseApplication
import proxy.ipc.domain.agent.APIAgentManager

/**
 * Account data kept for the app: the migrated legacy account, and the user ids that are
 * reported to the back end.
 */
class AccountRepository private constructor() {

    /**
     * The legacy account's gear id that LegacyDataStore moved to MK as AccountData; empty when
     * there was none.
     */
    var legacyAccountId: String = ""
        private set

    fun init() {
        legacyAccountId = LetsBaseApplication.MK.decodeString("AccountData", "")
    }

    fun reportUserIds(gid: String, rid: String) {
        val body = JsonObject().apply {
            addProperty("gid", gid)
            addProperty("rid", rid)
        }
        // The returned Disposable is not kept, so the request runs to completion; both success and
        // failure only write a LogRecorder line.
        APIAgentManager.getInstance().call("user/ids", "POST", body).subscribe(
            { LogRecorder.log("report user ids success: gid=$gid rid=$rid") },
            { LogRecorder.log("report user ids error", it) }
        )
    }

    companion object {
        private val INSTANCE = AccountRepository()

        @JvmStatic
        fun getInstance(): AccountRepository = INSTANCE
    }
}

/*
 * Builds a user/info request from the application's gid and a force flag, and maps the JsonObject
 * reply into the Response and Data wrappers.
 */
package com.valtavo.app.base.data.api

import com.google.gson.JsonObject
import com.valtavo.logic.core.application.LetsBaseApplication
import io.reactivex.rxjava3.core.Observable
import proxy.ipc.domain.agent.APIAgentManager

/**
 * The user info call: the stored user's expiry time.
 */
class UserInfoApi {

    /**
     * forceRefresh is sent as the force field of the request body.
     */
    class Request(val forceRefresh: Boolean)

    class Response(private val data: Data) {
        fun getData(): Data = data
    }

    class Data(private val expireAt: Long) {
        fun getExpireAt(): Long = expireAt
    }

    fun getUserInfo(request: Request): Observable<Response> {
        val body = JsonObject().apply {
            addProperty("gid", LetsBaseApplication.INSTANCE.getGid())
            addProperty("force", request.forceRefresh)
        }
        // A reply without expireAt maps to 0. A present value that is not a number makes asLong
        // throw inside map, which errors the Observable.
        return APIAgentManager.getInstance().call("user/info", "GET", body)
            .map { Response(Data(it.get("expireAt")?.asLong ?: 0L)) }
    }
}

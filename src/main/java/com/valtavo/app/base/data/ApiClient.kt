/*
 * A singleton that creates one UserInfoApi at construction and hands the same instance to every
 * getUserApi() caller.
 */
package com.valtavo.app.base.data

import com.valtavo.app.base.data.api.UserInfoApi

class ApiClient private constructor() {

    private val userApi = UserInfoApi()

    fun getUserApi(): UserInfoApi = userApi

    companion object {
        private val INSTANCE = ApiClient()

        @JvmStatic
        fun getInstance(): ApiClient = INSTANCE
    }
}

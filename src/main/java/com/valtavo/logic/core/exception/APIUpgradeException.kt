/*
 * Signals an API upgrade response, with fixed code 35 and the upgrade info's message.
 */
package com.valtavo.logic.core.exception

import com.valtavo.app.base.api.model.ApiUpgradeResponse

class APIUpgradeException(val apiUpgradeInfo: ApiUpgradeResponse.ApiUpgradeInfo) :
    BaseException(35, apiUpgradeInfo.message)

/*
 * Models the upgrade reply, with every field nullable, so a caller checks url before downloading.
 */
package com.valtavo.app.base.api.model

/**
 * The back end's answer when the client must be upgraded: its upgrade payload.
 */
class ApiUpgradeResponse(val code: Int?, val message: String?, val upgrade: ApiUpgradeInfo?) {

    class ApiUpgradeInfo(val message: String?, val url: String?)
}

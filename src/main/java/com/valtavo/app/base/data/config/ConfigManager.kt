/*
 * A singleton that keeps the latest gid and rid from updateUserIds and sends them with each config
 * request. fetchConfig's Observable passes the reply through applyConfig and emits true; nothing
 * is sent until it is subscribed. The ads and connect_seconds sections are each optional and
 * applied independently.
 */
package com.valtavo.app.base.data.config

import com.google.gson.JsonObject
import com.valtavo.logic.core.config.AdsConfig
import io.reactivex.rxjava3.core.Observable
import org.greenrobot.eventbus.EventBus
import proxy.ipc.data.CountryManager
import proxy.ipc.domain.agent.APIAgentManager
import proxy.ipc.model.event.AdPositionChangedEvent
import proxy.ipc.model.event.VpnEvent
import proxy.ipc.model.event.VpnEventType

/**
 * Asks the back end for the config and applies it: "ads" replaces the ads config, and
 * "connect_seconds" the seconds that one connection grants. Each change is posted.
 */
class ConfigManager private constructor() {

    /**
     * Volatile, so a fetch built on another thread sees the latest ids; both start empty, so a
     * fetch before updateUserIds sends empty strings.
     */
    @Volatile
    private var gid = ""

    @Volatile
    private var rid = ""

    fun updateUserIds(gid: String, rid: String) {
        this.gid = gid
        this.rid = rid
    }

    fun fetchConfig(): Observable<Boolean> {
        val body = JsonObject().apply {
            addProperty("gid", gid)
            addProperty("rid", rid)
        }
        return APIAgentManager.getInstance().call("config", "GET", body).map {
            applyConfig(it)
            true
        }
    }

    private fun applyConfig(data: JsonObject) {
        data.getAsJsonObject("ads")?.let {
            val newConfig = AdsConfig.fromJson(it)
            // The changed positions are computed against the old config before it is replaced;
            // afterwards the two sides would be the same object.
            val changed = AdsConfig.instance.changedPositions(newConfig)
            AdsConfig.instance = newConfig
            // One AdPositionChangedEvent goes out per changed position, posted only after the new
            // config is installed, so subscribers that read AdsConfig.instance see the new values.
            changed.forEach { position -> EventBus.getDefault().post(AdPositionChangedEvent(position)) }
        }
        data.get("connect_seconds")?.asLong?.let {
            // The duration event is posted only when setRemainingSeconds returns true.
            if (CountryManager.instance().setRemainingSeconds(it)) {
                EventBus.getDefault().post(VpnEvent(VpnEventType.ON_VPN_CONNECT_DURATION_CONFIG_CHANGED))
            }
        }
    }

    companion object {
        private val INSTANCE = ConfigManager()

        @JvmStatic
        fun getInstance(): ConfigManager = INSTANCE
    }
}

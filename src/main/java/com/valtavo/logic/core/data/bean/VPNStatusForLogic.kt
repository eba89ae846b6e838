/*
 * Lists logic-level VPN modes keyed by integer code. Gson stores only the code through the nested
 * Serializer, and decoding an unknown code yields null. BOOST and VPN share a channel name and
 * both count as active.
 */
package com.valtavo.logic.core.data.bean

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.JsonAdapter
import java.lang.reflect.Type

/**
 *类描述   VPN状态
 */
@JsonAdapter(VPNStatusForLogic.Serializer::class)
enum class VPNStatusForLogic(val code: Int) {
    BOOST(0),
    VPN(1),
    GENERAL(2);

    //小写
    fun getWireName(): String {
        return when (this) {
            BOOST -> "boost"
            VPN -> "vpn"
            GENERAL -> "general"
        }
    }

    //boost和vpn共用同一个名称
    fun getChannelName() :String{
        return when (this) {
            // Both modes map to "vpn", so only getWireName tells BOOST from VPN.
            BOOST,VPN -> {
               "vpn"
            }
            GENERAL -> {
                "general"
            }
        }
    }

    fun isVpnActive(): Boolean {
        // GENERAL is the only mode that reports inactive.
        return this == VPN || this == BOOST
    }

    companion object Lookup {
        //未匹配时返回null
        fun fromCode(code: Int?): VPNStatusForLogic? {
            return values().toList().stream().filter { it.code == code }.findAny().orElse(null)
        }
    }

    class Serializer : JsonSerializer<VPNStatusForLogic>, JsonDeserializer<VPNStatusForLogic> {
        override fun deserialize(json: JsonElement?, type: Type?, context: JsonDeserializationContext?): VPNStatusForLogic? {
            // For example, JSON 1 decodes to VPN, and 3 decodes to null rather than failing.
            return VPNStatusForLogic.fromCode(json?.asNumber?.toInt())
        }

        override fun serialize(src: VPNStatusForLogic?, type: Type?, context: JsonSerializationContext): JsonElement {
            return context.serialize(src?.code)
        }
    }
}

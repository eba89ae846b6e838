/*
 * Tracks the VPN connection lifecycle from connecting through stopped. Each state is stored in
 * JSON as its integer code through the nested Serializer.
 */
package com.valtavo.logic.core.proxy

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.JsonAdapter
import java.lang.reflect.Type

@JsonAdapter(VPNStatus.Serializer::class)
enum class VPNStatus(val code: Int) {
    /**
     * Codes start at 1, so a code of 0 is not a state and decodes to null.
     */
    CONNECTING(1),
    CONNECTED(2),
    STOPPING(3),
    STOPPED(4);

    companion object Lookup {
        // Returns null when no entry has the given code
        fun fromCode(code: Int?): VPNStatus? {
            return values().toList().stream().filter { it.code == code }.findAny().orElse(null)
        }
    }

    class Serializer : JsonSerializer<VPNStatus>, JsonDeserializer<VPNStatus> {
        override fun deserialize(json: JsonElement?, type: Type?, context: JsonDeserializationContext?): VPNStatus? {
            // For example, JSON 2 decodes to CONNECTED; any code outside 1 to 4 yields null.
            return VPNStatus.fromCode(json?.asNumber?.toInt())
        }

        override fun serialize(src: VPNStatus?, type: Type?, context: JsonSerializationContext): JsonElement {
            return context.serialize(src?.code)
        }
    }
}

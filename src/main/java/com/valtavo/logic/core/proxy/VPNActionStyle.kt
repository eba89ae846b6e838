/*
 * Names how a VPN start was triggered. Each style is tied to a lowercase string, and Gson writes
 * and reads that string through the nested Serializer instead of the enum name.
 */
package com.valtavo.logic.core.proxy

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.JsonAdapter
import java.lang.reflect.Type

@JsonAdapter(VPNActionStyle.Serializer::class)
enum class VPNActionStyle(val value: String) {
    USER_START_PARAM_BUTTON("button"),
    USER_START_PARAM_AUTO("auto"),
    USER_START_PARAM_SCHEME("scheme"),
    USER_START_PARAM_AD_SHOW("adshow");

    companion object Lookup {
        // Returns null when no entry has the given value
        fun fromValue(value: String?): VPNActionStyle? {
            // Matching is exact and case-sensitive: "adshow" gives USER_START_PARAM_AD_SHOW, but
            // "AdShow" or null gives null.
            return values().toList().stream().filter { it.value == value }.findAny().orElse(null)
        }
    }

    class Serializer : JsonSerializer<VPNActionStyle>, JsonDeserializer<VPNActionStyle> {
        override fun deserialize(json: JsonElement?, type: Type?, context: JsonDeserializationContext?): VPNActionStyle? {
            // A JSON string such as "auto" becomes USER_START_PARAM_AUTO; an unknown string
            // becomes null rather than failing.
            return VPNActionStyle.fromValue(json?.asString)
        }

        override fun serialize(src: VPNActionStyle?, type: Type?, context: JsonSerializationContext): JsonElement {
            return context.serialize(src?.value)
        }
    }
}

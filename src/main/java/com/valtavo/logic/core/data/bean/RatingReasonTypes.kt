/*
 * Enumerates rating reasons, each with a fixed integer code that Gson reads and writes through the
 * nested Serializer, so JSON holds the number rather than the name. getWireName gives a lowercase
 * text form and getLabel a localized string from app resources; the serializer uses neither.
 */
package com.valtavo.logic.core.data.bean

import android.content.Context
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.JsonAdapter
import com.valtavo.app.base.R
import java.lang.reflect.Type

@JsonAdapter(RatingReasonTypes.Serializer::class)
enum class RatingReasonTypes(val code: Int) {
    CANNOT_CONNECT(0),
    CONNECT_INTERRUPTED(1),
    POOR_NETWORK(2),
    AD_LOADING_FAILED(3),
    OTHER(4);

    /**
     * This differs from the JSON form: OTHER serializes as 4, but its wire name is "other".
     */
    fun getWireName(): String {
        return when (this) {
            CANNOT_CONNECT -> "cannot_connect"
            CONNECT_INTERRUPTED -> "connect_interrupted"
            POOR_NETWORK -> "poor_network"
            AD_LOADING_FAILED -> "ad_loading_failed"
            OTHER -> "other"
        }
    }

    /**
     * The label comes from string resources, so the text follows the context's locale.
     */
    fun getLabel(context: Context): String {
        return context.getString(
            when (this) {
                CANNOT_CONNECT -> R.string.rating_type_cannot_connect
                CONNECT_INTERRUPTED -> R.string.rating_type_connect_interrupted
                POOR_NETWORK -> R.string.rating_type_poor_network
                AD_LOADING_FAILED -> R.string.rating_type_ad_loading_failed
                OTHER -> R.string.rating_type_other
            }
        )
    }

    fun isOther(): Boolean {
        return this == OTHER
    }

    companion object Lookup {
        // Returns null when no entry has the given code
        fun fromCode(code: Int?): RatingReasonTypes? {
            // Codes are distinct, so at most one entry matches. A null code never equals an
            // entry's code, so fromCode(null) gives null, as does fromCode(5).
            return values().toList().stream().filter { it.code == code }.findAny().orElse(null)
        }
    }

    class Serializer : JsonSerializer<RatingReasonTypes>, JsonDeserializer<RatingReasonTypes> {
        override fun deserialize(json: JsonElement?, type: Type?, context: JsonDeserializationContext?): RatingReasonTypes? {
            return RatingReasonTypes.fromCode(json?.asNumber?.toInt())
        }

        override fun serialize(src: RatingReasonTypes?, type: Type?, context: JsonSerializationContext): JsonElement {
            return context.serialize(src?.code)
        }
    }
}

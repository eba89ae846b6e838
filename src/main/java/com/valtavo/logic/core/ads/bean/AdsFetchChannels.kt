/*
 * Enumerates three ad fetch channels, each tied to an integer code that Gson reads and writes
 * through the nested Serializer in place of the constant name. from finds a code by a linear
 * search over the values.
 */
package com.valtavo.logic.core.ads.bean

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.JsonAdapter
import java.lang.reflect.Type

/**
 * 广告取用通道
 */
@JsonAdapter(value = AdsFetchChannels.Serializer::class)
enum  class AdsFetchChannels (val code: Int){

    // 高速通道
    FETCH_CHANNEL_HIGH(0),
    // 中速通道
    FETCH_CHANNEL_MEDIUM(1),
    //默认通道
    FETCH_CHANNEL_DEFAULT(2);


    companion object {
        // Returns the entry with the given code, or null if none matches
        fun from(code: Int?): AdsFetchChannels? =
            values().asList().stream().filter { it.code == code }.findAny().orElse(null)
    }

    /**
     * A null channel is written as JSON null; on read, a null element or any code outside 0 to 2
     * becomes null rather than an error.
     */
    class Serializer : JsonSerializer<AdsFetchChannels>, JsonDeserializer<AdsFetchChannels> {
        override fun serialize(
            src: AdsFetchChannels?,
            typeOfSrc: Type?,
            context: JsonSerializationContext
        ): JsonElement {
            return context.serialize(src?.code)
        }

        override fun deserialize(
            json: JsonElement?,
            typeOfT: Type?,
            context: JsonDeserializationContext?
        ): AdsFetchChannels? {
            return from(json?.asNumber?.toInt())
        }
    }


}

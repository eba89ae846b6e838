/*
 * Lists the ad display formats, each with an integer code that the nested Serializer writes to
 * JSON in place of the name. For each format it also gives whether it grants a reward and an
 * expiry span in milliseconds.
 */
package com.valtavo.logic.core.ads.bean

import android.text.format.DateUtils
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.JsonAdapter
import java.lang.reflect.Type

/**
 * 广告展示形式
 */
@JsonAdapter(value = AdsShowWay.Serializer::class)
enum  class AdsShowWay (val code: Int){

    OPEN_APP_STYLE_AD(0),
    BANNER_STYLE_AD(1),
    BANNER_ADAPTIVE_STYLE_AD(2),
    INTERSTITIAL_STYLE_AD(3),
    REWARDED_INTERSTITIAL_STYLE_AD(4),
    NATIVE_STYLE_AD(5),
    REWARD_STYLE_AD(6);

    companion object {
        // Returns the entry with the given code, or null if none matches
        fun from(code: Int?): AdsShowWay? =
            values().asList().stream().filter { it.code == code }.findAny().orElse(null)
    }

    /**
     * Unknown codes such as 7 read back as null, and a null format is written as JSON null.
     */
    class Serializer : JsonSerializer<AdsShowWay>, JsonDeserializer<AdsShowWay> {
        override fun serialize(
            src: AdsShowWay?,
            typeOfSrc: Type?,
            context: JsonSerializationContext
        ): JsonElement {
            return context.serialize(src?.code)
        }

        override fun deserialize(
            json: JsonElement?,
            typeOfT: Type?,
            context: JsonDeserializationContext?
        ): AdsShowWay? {
            return from(json?.asNumber?.toInt())
        }
    }

    /**
     * Only the two rewarded formats, REWARDED_INTERSTITIAL_STYLE_AD and REWARD_STYLE_AD, return
     * true.
     */
    fun isRewarded():Boolean = when(this){
        OPEN_APP_STYLE_AD -> false
        BANNER_STYLE_AD -> false
        BANNER_ADAPTIVE_STYLE_AD -> false
        INTERSTITIAL_STYLE_AD -> false
        REWARDED_INTERSTITIAL_STYLE_AD -> true
        NATIVE_STYLE_AD -> false
        REWARD_STYLE_AD -> true
    }

    /**
     * App-open ads last 4 hours (14,400,000 ms) and both interstitial kinds 2 hours (7,200,000
     * ms). The rest return Long.MAX_VALUE, so adding that to a positive timestamp would overflow a
     * Long.
     */
    fun getExpiryMilli():Long = when(this){
        OPEN_APP_STYLE_AD -> DateUtils.HOUR_IN_MILLIS * 4
        BANNER_STYLE_AD -> Long.MAX_VALUE
        BANNER_ADAPTIVE_STYLE_AD -> Long.MAX_VALUE
        INTERSTITIAL_STYLE_AD -> DateUtils.HOUR_IN_MILLIS * 2
        REWARDED_INTERSTITIAL_STYLE_AD -> DateUtils.HOUR_IN_MILLIS * 2
        NATIVE_STYLE_AD -> Long.MAX_VALUE
        REWARD_STYLE_AD -> Long.MAX_VALUE
    }
}

/*
 * Lists the stages of showing an ad (start, finish and reward earned) as codes 0 to 2. The nested
 * Serializer maps these codes to and from JSON numbers, so stored values follow the codes rather
 * than the constant order.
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
 * 广告显示流程状态
 */
@JsonAdapter(value = AdsShowStep.Serializer::class)
enum class AdsShowStep (val code: Int){

    // 开始展示
    START_SHOW(0),
    // 完成展示
    FINISH_SHOW(1),
    //领取奖励
    REWARD_EARNED(2);

    companion object {
        // Returns the entry with the given code, or null if none matches
        fun from(code: Int?): AdsShowStep? =
            values().asList().stream().filter { it.code == code }.findAny().orElse(null)
    }

    /**
     * A missing element or an unknown number such as 3 reads back as null, and a null step is
     * written as JSON null.
     */
    class Serializer : JsonSerializer<AdsShowStep>, JsonDeserializer<AdsShowStep> {
        override fun serialize(
            src: AdsShowStep?,
            typeOfSrc: Type?,
            context: JsonSerializationContext
        ): JsonElement {
            return context.serialize(src?.code)
        }

        override fun deserialize(
            json: JsonElement?,
            typeOfT: Type?,
            context: JsonDeserializationContext?
        ): AdsShowStep? {
            return from(json?.asNumber?.toInt())
        }
    }


}

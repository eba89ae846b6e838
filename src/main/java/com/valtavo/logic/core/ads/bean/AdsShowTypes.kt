/*
 * Defines each ad placement in the app and, for each one, its lookup key, ad unit id, display
 * format, cache duration and fallback placement. The nested Serializer writes the codes to JSON,
 * so the numbers, not the declaration order, must stay stable. getKeyForChannel builds on getKey,
 * and getShowWay pairs each placement with an AdsShowWay, which defines expiry and reward.
 * getCacheDuration and getFallbackType read AdsConfig, the application resources and AppSession at
 * call time, so their results can change while the app runs.
 */
package com.valtavo.logic.core.ads.bean

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.JsonAdapter
import com.valtavo.logic.core.R
import com.valtavo.logic.core.application.LetsBaseApplication
import com.valtavo.logic.core.config.AdsConfig
import com.valtavo.logic.core.proxy.VPNStatus
import proxy.ipc.domain.session.AppSession
import java.lang.reflect.Type

/**
 * 广告显示位置
 */
@JsonAdapter(value = AdsShowTypes.Serializer::class)
enum  class AdsShowTypes (val code: Int){

    // 冷启动 连接成功
    OPEN_COLD_LINKED(0),
    // 冷启动 连接失败
    OPEN_COLD_UNLINK(1),
    // 冷启动 首次启动
    OPEN_COLD_FIRST(2),
    // 冷启动 超时
    OPEN_COLD_TIMEOUT(3),
    // 热启动 连接成功
    OPEN_HOT_LINKED(4),
    // 热启动 连接失败
    OPEN_HOT_UNLINK(5),
    // 热启动 首次启动
    OPEN_HOT_FIRST(6),
    // 连接成功后
    LINK_AFTER(8),
    // 点击boost的插页
    LINK_BOOST_X(10),
    // 点击boost的激励
    MAIN_BOOST_X(11),
    MAIN_BOOST(12),
    LINK_SIMPLE(13),
    //延长连接时间 奖励分支 的 插页
    LINK_EXTEND_X(14),
    //延长连接时间 奖励分支 的 激励
    LINK_EXTEND(15),
    // 点击关闭的插页
    CLOSE_BEFORE(16),
    // 首页banner 与连接无关
    MAIN_DOWN(17),
    // 首页Native广告 与连接无关
    MAIN_DOWN_NATIVE(18),
    // 首页banner 已连接
    MAIN_DOWN_LINKED(19),
    // 首页Native广告 已连接
    MAIN_DOWN_NATIVE_LINKED(20),
    // 首页adp 与连接无关
    MAIN_ADP(21);


    /**
     * Codes skip 7 and 9, so from(7) or from(9) returns null just like any out-of-range code.
     */
    companion object {
        // Returns the entry with the given code, or null if none matches
        fun from(code: Int?): AdsShowTypes? =
            values().asList().stream().filter { it.code == code }.findAny().orElse(null)
    }

    /**
     * Uses the same scheme as the other ad enums: a null placement serializes to JSON null and an
     * unmatched number deserializes to null.
     */
    class Serializer : JsonSerializer<AdsShowTypes>, JsonDeserializer<AdsShowTypes>{
        override fun serialize(
            src: AdsShowTypes?,
            typeOfSrc: Type?,
            context: JsonSerializationContext
        ): JsonElement {
            return context.serialize(src?.code)
        }

        override fun deserialize(
            json: JsonElement?,
            typeOfT: Type?,
            context: JsonDeserializationContext?
        ): AdsShowTypes? {
            return from(json?.asNumber?.toInt())
        }
    }

    /**
     * Appends a channel suffix to the base key: LINK_AFTER with FETCH_CHANNEL_HIGH gives
     * "link-after-h", with FETCH_CHANNEL_MEDIUM gives "link-after-m", and with
     * FETCH_CHANNEL_DEFAULT stays the plain "link-after".
     */
    fun getKeyForChannel(channels: AdsFetchChannels):String{
        var key = this.getKey()
        when(channels){
            AdsFetchChannels.FETCH_CHANNEL_HIGH->key += "-h"
            AdsFetchChannels.FETCH_CHANNEL_MEDIUM->key += "-m"
            AdsFetchChannels.FETCH_CHANNEL_DEFAULT->{}
        }
        return key
    }

    /**
     * Keys are written by hand and do not always follow the constant name: the MAIN_DOWN family
     * drops the hyphen, giving "maindown" and "maindown-native-linked", while the others, such as
     * "open-cold-linked", keep it.
     */
    fun getKey():String{
        return when(this){
            OPEN_COLD_LINKED -> "open-cold-linked"
            OPEN_COLD_UNLINK -> "open-cold-unlink"
            OPEN_COLD_FIRST -> "open-cold-first"
            OPEN_COLD_TIMEOUT -> "open-cold-timeout"
            OPEN_HOT_LINKED -> "open-hot-linked"
            OPEN_HOT_UNLINK -> "open-hot-unlink"
            OPEN_HOT_FIRST -> "open-hot-first"
            LINK_AFTER -> "link-after"
            LINK_BOOST_X -> "link-boost-x"
            MAIN_BOOST_X -> "main-boost-x"
            MAIN_BOOST -> "main-boost"
            LINK_SIMPLE -> "link-simple"
            LINK_EXTEND_X -> "link-extend-x"
            LINK_EXTEND -> "link-extend"
            CLOSE_BEFORE -> "close-before"
            MAIN_DOWN -> "maindown"
            MAIN_DOWN_NATIVE -> "maindown-native"
            MAIN_DOWN_LINKED -> "maindown-linked"
            MAIN_DOWN_NATIVE_LINKED -> "maindown-native-linked"
            MAIN_ADP-> "main-adp"
        }
    }

    /**
     * Each non-empty unit id here is used only by placements of one show way from getShowWay,
     * except the banner id, which MAIN_ADP also uses as an adaptive banner; OPEN_COLD_TIMEOUT
     * alone returns an empty string.
     */
    fun getAdUnitId():String = when(this){
        OPEN_COLD_LINKED -> "ca-app-pub-3940256099942544/1033173712"
        OPEN_COLD_UNLINK -> "ca-app-pub-3940256099942544/1033173712"
        OPEN_COLD_FIRST -> "ca-app-pub-3940256099942544/1033173712"
        OPEN_COLD_TIMEOUT -> ""
        OPEN_HOT_LINKED -> "ca-app-pub-3940256099942544/3419835294"
        OPEN_HOT_UNLINK -> "ca-app-pub-3940256099942544/3419835294"
        OPEN_HOT_FIRST -> "ca-app-pub-3940256099942544/3419835294"
        LINK_AFTER -> "ca-app-pub-3940256099942544/1033173712"
        LINK_BOOST_X -> "ca-app-pub-3940256099942544/5354046379"
        MAIN_BOOST_X -> "ca-app-pub-3940256099942544/5354046379"
        MAIN_BOOST -> "ca-app-pub-3940256099942544/5224354917"
        LINK_SIMPLE -> "ca-app-pub-3940256099942544/1033173712"
        LINK_EXTEND_X -> "ca-app-pub-3940256099942544/5354046379"
        LINK_EXTEND -> "ca-app-pub-3940256099942544/5224354917"
        CLOSE_BEFORE -> "ca-app-pub-3940256099942544/1033173712"
        MAIN_DOWN -> "ca-app-pub-3940256099942544/6300978111"
        MAIN_DOWN_NATIVE -> "ca-app-pub-3940256099942544/2247696110"
        MAIN_DOWN_LINKED -> "ca-app-pub-3940256099942544/6300978111"
        MAIN_DOWN_NATIVE_LINKED -> "ca-app-pub-3940256099942544/2247696110"
        MAIN_ADP -> "ca-app-pub-3940256099942544/6300978111"
    }

    /**
     * Cold-start placements show as interstitials, except OPEN_COLD_TIMEOUT, which is native,
     * while hot-start ones use the app-open format. The placements ending in _X get rewarded
     * interstitials, and MAIN_BOOST and LINK_EXTEND get full rewarded ads.
     */
    fun getShowWay() :AdsShowWay = when(this){
        OPEN_COLD_LINKED -> AdsShowWay.INTERSTITIAL_STYLE_AD
        OPEN_COLD_UNLINK -> AdsShowWay.INTERSTITIAL_STYLE_AD
        OPEN_COLD_FIRST -> AdsShowWay.INTERSTITIAL_STYLE_AD
        OPEN_COLD_TIMEOUT -> AdsShowWay.NATIVE_STYLE_AD
        OPEN_HOT_LINKED -> AdsShowWay.OPEN_APP_STYLE_AD
        OPEN_HOT_UNLINK -> AdsShowWay.OPEN_APP_STYLE_AD
        OPEN_HOT_FIRST -> AdsShowWay.OPEN_APP_STYLE_AD
        LINK_AFTER -> AdsShowWay.INTERSTITIAL_STYLE_AD
        LINK_BOOST_X -> AdsShowWay.REWARDED_INTERSTITIAL_STYLE_AD
        MAIN_BOOST_X -> AdsShowWay.REWARDED_INTERSTITIAL_STYLE_AD
        MAIN_BOOST -> AdsShowWay.REWARD_STYLE_AD
        LINK_SIMPLE -> AdsShowWay.INTERSTITIAL_STYLE_AD
        LINK_EXTEND_X -> AdsShowWay.REWARDED_INTERSTITIAL_STYLE_AD
        LINK_EXTEND -> AdsShowWay.REWARD_STYLE_AD
        CLOSE_BEFORE -> AdsShowWay.INTERSTITIAL_STYLE_AD
        MAIN_DOWN -> AdsShowWay.BANNER_STYLE_AD
        MAIN_DOWN_NATIVE -> AdsShowWay.NATIVE_STYLE_AD
        MAIN_DOWN_LINKED -> AdsShowWay.BANNER_STYLE_AD
        MAIN_DOWN_NATIVE_LINKED -> AdsShowWay.NATIVE_STYLE_AD
        MAIN_ADP-> AdsShowWay.BANNER_ADAPTIVE_STYLE_AD
    }

    /**
     * Asks AdsConfig for a per-placement duration on every call; when the config has no value for
     * this placement, the duration falls back to 8, in whatever unit AdsConfig uses.
     */
    fun getCacheDuration(): Long{
       val dur = AdsConfig.instance.cacheDuration(this)
        if(dur == null){
            return  8
        }
        return dur
    }

    /**
     * Only OPEN_HOT_LINKED, LINK_EXTEND_X and LINK_EXTEND have a fallback, and each names itself;
     * every other placement yields null.
     */
    fun getFallbackType():AdsShowTypes? = when(this){
        OPEN_COLD_LINKED -> null
        OPEN_COLD_UNLINK -> null
        OPEN_COLD_FIRST -> null
        OPEN_COLD_TIMEOUT -> null
        OPEN_HOT_LINKED -> AdsShowTypes.OPEN_HOT_LINKED
        OPEN_HOT_UNLINK -> null
        OPEN_HOT_FIRST  -> null
        LINK_AFTER  -> null
        LINK_BOOST_X  -> null
        // Reads the is_support_boost resource through LetsBaseApplication.INSTANCE, so the
        // application instance must already be set; both outcomes are null.
        MAIN_BOOST_X  -> if(LetsBaseApplication.INSTANCE.resources.getBoolean(R.bool.is_support_boost)) null else null
        MAIN_BOOST  -> if(LetsBaseApplication.INSTANCE.resources.getBoolean(R.bool.is_support_boost)) null else null
        // Checks the session's VPN status, its connect-time limit, and remaining seconds against
        // AdsConfig extendTimeThreshold, yet every path of this branch returns null.
        LINK_SIMPLE  -> if(AppSession.instance.vpnState.status == VPNStatus.CONNECTED){
            if(AppSession.instance.hasConnectTimeLimit() && AppSession.instance.timeLeftSeconds() < AdsConfig.instance.extendTimeThreshold()) null
            else null
        }
        else { null }
        LINK_EXTEND_X  -> AdsShowTypes.LINK_EXTEND_X
        LINK_EXTEND  -> AdsShowTypes.LINK_EXTEND
        CLOSE_BEFORE  -> null
        MAIN_DOWN  -> null
        MAIN_DOWN_NATIVE  -> null
        MAIN_DOWN_LINKED  -> null
        MAIN_DOWN_NATIVE_LINKED  -> null
        MAIN_ADP  -> null
    }


}

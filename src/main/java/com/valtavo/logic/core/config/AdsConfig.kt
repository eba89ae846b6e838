/*
 * Holds parsed ads settings and answers lookups by position and channel. Reading instance loads
 * the bundled default the first time. Setting instance replaces the whole config with, for
 * example, fromJson output. Every lookup goes through a position key, so a position missing from
 * the config reads as disabled with no cache duration. changedPositions compares two configs so
 * that callers can react to each position that differs.
 */
package com.valtavo.logic.core.config

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.valtavo.logic.core.R
import com.valtavo.logic.core.ads.bean.AdsFetchChannels
import com.valtavo.logic.core.ads.bean.AdsShowTypes
import com.valtavo.logic.core.ads.bean.AdsShowWay
import com.valtavo.logic.core.application.LetsBaseApplication

/**
 * The ads config: per position (keyed by AdsShowTypes.getKey()) whether it is enabled and its
 * cache duration; ad unit ids keyed by getKeyForChannel; the extend threshold in seconds. The
 * default ships in res/raw/ads_config.json; the back end's config replaces it.
 */
class AdsConfig(
    private val positions: Map<String, AdPositionConfig>,
    private val ids: Map<String, String>,
    private val extendThreshold: Long,
) {

    /**
     * This is a data class, so equality compares adPosition, enabled and cacheDuration. For
     * example, entries differing only in cacheDuration, 60 versus null, compare unequal, and
     * changedPositions reports that position.
     */
    data class AdPositionConfig(val adPosition: AdsShowTypes, val enabled: Boolean, val cacheDuration: Long?) {
        val adFormat: AdsShowWay
            get() = adPosition.getShowWay()
    }

    fun findAdPosition(position: AdsShowTypes): AdPositionConfig? = positions[position.getKey()]

    /**
     * A position with no entry counts as disabled.
     */
    fun isEnabled(position: AdsShowTypes): Boolean = findAdPosition(position)?.enabled == true

    /**
     * Null when the position is missing or has no cache_duration.
     */
    fun cacheDuration(position: AdsShowTypes): Long? = findAdPosition(position)?.cacheDuration

    /**
     * Returns 0 when the JSON had no extend_time_threshold.
     */
    fun extendTimeThreshold(): Long = extendThreshold

    /**
     * The configured id of the channel; the default channel falls back to the position's own
     * ad unit id.
     */
    fun getAdId(position: AdsShowTypes, channel: AdsFetchChannels): String? =
        ids[position.getKeyForChannel(channel)]
            ?: if (channel == AdsFetchChannels.FETCH_CHANNEL_DEFAULT) position.getAdUnitId() else null

    /**
     * The positions whose settings or ids differ in the other config.
     */
    fun changedPositions(other: AdsConfig): List<AdsShowTypes> = AdsShowTypes.values().filter { position ->
        findAdPosition(position) != other.findAdPosition(position) ||
            AdsFetchChannels.values().any { getAdId(position, it) != other.getAdId(position, it) }
    }

    companion object {

        /**
         * Volatile, so a config set on one thread is seen by readers on others.
         */
        @Volatile
        private var current: AdsConfig? = null

        /**
         * The config in force; the shipped default until another is set.
         */
        @JvmStatic
        var instance: AdsConfig
            get() = current ?: loadDefault().also { current = it }
            set(value) {
                // Assignment swaps the whole object, so a reader sees either the old config or the
                // new one, never a mix.
                current = value
            }

        @JvmStatic
        fun loadDefault(): AdsConfig {
            // Reads the whole raw resource as text; a malformed file makes the parse throw.
            val text = LetsBaseApplication.INSTANCE.resources.openRawResource(R.raw.ads_config)
                .bufferedReader().use { it.readText() }
            return fromJson(JsonParser.parseString(text).asJsonObject)
        }

        @JvmStatic
        fun fromJson(json: JsonObject): AdsConfig {
            val positions = HashMap<String, AdPositionConfig>()
            // Keys that match no AdsShowTypes key are skipped.
            json.getAsJsonObject("positions")?.entrySet()?.forEach { (key, value) ->
                val position = AdsShowTypes.values().firstOrNull { it.getKey() == key } ?: return@forEach
                // Each position entry must be a JSON object, or asJsonObject throws.
                val item = value.asJsonObject
                // enabled defaults to false and cache_duration to null when absent.
                positions[key] = AdPositionConfig(
                    position,
                    item.get("enabled")?.asBoolean ?: false,
                    item.get("cache_duration")?.asLong,
                )
            }
            val ids = HashMap<String, String>()
            // Each id value is read as a string under its channel key, as given in the JSON.
            json.getAsJsonObject("ids")?.entrySet()?.forEach { (key, value) -> ids[key] = value.asString }
            return AdsConfig(positions, ids, json.get("extend_time_threshold")?.asLong ?: 0L)
        }
    }
}

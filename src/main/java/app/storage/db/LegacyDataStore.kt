/*
 * Reads the user-info and cache tables of the SQLite file one last time, then writes selected
 * values through LetsBaseApplication.MK under new keys. After that it sets a moved flag and
 * empties both tables. One shared instance, built on first access to instance, opens the writable
 * database in its constructor. migrateToMmkv drives the copy through queryUserInfo and
 * queryCacheValue, which return null when the database is absent or no row matches.
 */
package app.storage.db

import android.database.Cursor

import app.model.UserProfile
import app.util.CallGuard
import com.valtavo.logic.core.application.LetsBaseApplication

import java.util.stream.Collectors

/**
 * 舊版本資料庫存儲實現，僅用於數據遷移
 */
class LegacyDataStore(dbHelper: DatabaseHelper?) {

    /**
     * Opening the writable database here runs DatabaseHelper's onCreate or onUpgrade when needed.
     * With a null helper this stays null, so every query below returns null and the deletes are
     * skipped.
     */
    private val database = dbHelper?.writableDatabase

    companion object {

        private var mInstance: LegacyDataStore? = null

        fun initialize() {
            CallGuard.check()
            instance
        }

        val instance: LegacyDataStore
            get() {
                CallGuard.check()
                if (null == mInstance) {
                    synchronized(LegacyDataStore::class.java) {
                        // Checked again inside the lock so that two threads racing past the outer
                        // check still build only one instance.
                        if (null == mInstance) {
                            mInstance = LegacyDataStore(DatabaseHelper())
                        }
                    }
                }
                return mInstance!!
            }
    }

    /**
     * 遷移舊數據到MMKV
     */
    fun migrateToMmkv() {
        // 遷移用戶信息
        val userInfo = queryUserInfo()
        // With no user row, or a null gearId, an empty string is stored.
        LetsBaseApplication.MK
            .encode("AccountData", userInfo?.gearId.orEmpty())

        // 遷移圖片列表
        val localImgResKeySets = LetsBaseApplication.MK
            .decodeStringSet("localImgResKeySet", LinkedHashSet<String>())
        if (null != localImgResKeySets) {
            // ImgResources is always looked up in addition to the stored keys, and a hit on it is
            // written under ImgResourceKeyV1_ImgResources.
            localImgResKeySets.add("ImgResources")
            if (localImgResKeySets.size > 0)
                for (key in localImgResKeySets) {
                    val value = queryCacheValue(key)
                    // Keys with no cached row are skipped, so no entry is written for them.
                    if (null == value) continue
                    LetsBaseApplication.MK
                        .encode("ImgResourceKeyV1_" + key, value)
                }
        }

        // 遷移檢查應用
        val checkAppsCacheKey = "CheckApps"
        queryCacheValue(checkAppsCacheKey)?.let {
            LetsBaseApplication.MK
                .encode("CheckAppsListData", it)
        }

        // 遷移推薦碼
        val referrerListCacheKey = "ReferrerList"
        queryCacheValue(referrerListCacheKey)?.let {
            LetsBaseApplication.MK
                .encode("ReferenceListData", it)
        }

        // 遷移設備列表
        val deviceListCacheKey = "DeviceListManager"
        queryCacheValue(deviceListCacheKey)?.let {
            LetsBaseApplication.MK
                .encode("DeviceListData", it)
        }

        // 遷移通知標記
        val appNotifyPoke = "mark_read"
        queryCacheValue(appNotifyPoke)?.let {
            // The stored value is a comma-separated list: "a,b,a" becomes the set {a, b}, so
            // repeats collapse and order is not kept.
            val markSet = it.split(",").stream().collect(Collectors.toSet())
            LetsBaseApplication.MK
                .encode("NotifyMarkRead", markSet)
        }

        // The flag is written before the tables are cleared below, and passing null as the where
        // clause deletes every row of each table.
        LetsBaseApplication.MK
            .encode("APP_DATA_HAS_MOVED_TO_MMKV", true)

        // 清除舊表數據
        database?.delete("lets_user_info", null, null)

        // 清除緩存表數據
        database?.delete("lets_cache_info", null, null)
    }

    private fun queryUserInfo(): UserProfile? {
        val cursor = database?.query(
            "lets_user_info",
            arrayOf(
                "gear_id", "reg_id", "name", "date", "level", "alert", "code"
            ), null, null, null, null, null
        )
        // use closes the cursor on both return paths, and only the first row is read even if the
        // table holds several.
        cursor?.use {
            return if (it.count > 0) {
                it.moveToFirst()
                toUserInfo(it)
            } else {
                null
            }
        }
        return null
    }
    private fun queryCacheValue(key: String): String? {
        // The key is bound through the ? placeholder rather than spliced into the SQL. updated and
        // expires are fetched but only value is read, so expired entries are still returned.
        val cursor = database?.query(
            "lets_cache_info",
            arrayOf(
                "value",
                "updated",
                "expires"
            ), "key =?", arrayOf(key), null, null, null
        )
        cursor?.use {
            return if (it.count > 0) {
                // When several rows share one key, the first one returned is used.
                it.moveToFirst()
                val index = it.getColumnIndexOrThrow("value")
                it.getString(index)
            } else {
                return null
            }
        }
        return null
    }

    /**
     * Reads the row the cursor is already on, so the caller must move it first. All seven columns
     * are in queryUserInfo's projection, so getColumnIndex finds each one.
     */
    private fun toUserInfo(cursor: Cursor): UserProfile {
        return UserProfile().apply {
            gearId = cursor.getString(cursor.getColumnIndex("gear_id"))
            regId = cursor.getString(cursor.getColumnIndex("reg_id"))
            name = cursor.getString(cursor.getColumnIndex("name"))
            date = cursor.getLong(cursor.getColumnIndex("date"))
            level = cursor.getLong(cursor.getColumnIndex("level"))
            alert = cursor.getInt(cursor.getColumnIndex("alert"))
            code = cursor.getString(cursor.getColumnIndex("code"))
        }
    }


}

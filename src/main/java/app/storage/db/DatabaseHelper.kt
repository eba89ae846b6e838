/*
 * Opens the app's SQLite file and defines its schema. A new install gets the user-info and cache
 * tables inside one transaction. An older file is brought forward by a step chosen from its stored
 * version in onUpgrade. The create methods can also be called on their own, and each uses IF NOT
 * EXISTS, so running them against a file that already has the tables changes nothing.
 */
package app.storage.db

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import app.storage.db.migration.UserInfoMigration
import app.util.CallGuard
import com.valtavo.logic.core.application.LetsBaseApplication

class DatabaseHelper : SQLiteOpenHelper(LetsBaseApplication.INSTANCE, DB_FILE, null, DB_VERSION) {

    companion object {
        private const val DB_FILE = "lets.db"

        /**
         * Raising this makes the framework call onUpgrade with the stored version, so a file at
         * version 2 arrives as onUpgrade(db, 2, 5).
         */
        private const val DB_VERSION = 5
    }

    override fun onCreate(db: SQLiteDatabase) {
        CallGuard.check()
        db.beginTransaction()
        try {
            createTables(db)
            // Without this mark, endTransaction rolls back, so a throw in createTables leaves
            // neither table behind.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        CallGuard.check()
        // Only the branch for the stored version runs: versions 1 to 3 get the user-info rebuild
        // but not the drops under 4, and any other value does nothing.
        when (oldVersion) {
            1, 2, 3 -> UserInfoMigration.migrate(db)
            4 -> {
                db.execSQL("drop table if exists lets_splash_info")
                db.execSQL("drop table if exists notify_list")
            }
        }
    }

    /**
     * 建立資料庫表
     */
    fun createTables(db: SQLiteDatabase) {
        CallGuard.check()
        createUserInfoTable(db)
        createCacheTable(db)
    }

    /**
     * 用戶資料表
     */
    fun createUserInfoTable(db: SQLiteDatabase) {
        CallGuard.check()
        db.execSQL("CREATE TABLE IF NOT EXISTS lets_user_info (_id TEXT PRIMARY KEY,gear_id TEXT,reg_id TEXT,name TEXT,date INTEGER,level INTEGER,alert INTEGER,code TEXT )")
    }

    /**
     * 緩存資料表
     */
    fun createCacheTable(db: SQLiteDatabase) {
        CallGuard.check()
        db.execSQL("CREATE TABLE IF NOT EXISTS lets_cache_info (_id TEXT PRIMARY KEY,key TEXT,value TEXT,updated INTEGER,expires INTEGER )")
    }
}

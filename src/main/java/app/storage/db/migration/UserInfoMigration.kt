/*
 * Rebuilds lets_user_info without its bind column by copying every row into a temporary table and
 * then back. The migrate entry point creates a throwaway instance and runs the sequence once.
 * DatabaseHelper calls it when upgrading from versions 1 to 3.
 */
package app.storage.db.migration

import android.database.sqlite.SQLiteDatabase

class UserInfoMigration {

    // 經由臨時表重建 lets_user_info，去掉 bind 欄位
    private fun migrateUserInfoTable(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS lets_user_info_temp (" +
                "_id TEXT PRIMARY KEY," +
                "gear_id TEXT , " +
                "reg_id TEXT , " +
                "name TEXT , " +
                "bind INTEGER , " +
                "date INTEGER , " +
                "level INTEGER , " +
                "alert INTEGER , " +
                "code TEXT " +
                ")"
        )
        // The SELECT list is positional, so its order must match the temp table's columns. It also
        // needs lets_user_info to still have bind, or this statement fails.
        db.execSQL(
            "INSERT INTO lets_user_info_temp SELECT " +
                "_id , " +
                "gear_id , " +
                "reg_id , " +
                "name , " +
                "bind , " +
                "date , " +
                "level , " +
                "alert , " +
                "code FROM lets_user_info"
        )
        db.execSQL("DROP TABLE lets_user_info")
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS lets_user_info (" +
                "_id TEXT PRIMARY KEY," +
                "gear_id TEXT , " +
                "reg_id TEXT , " +
                "name TEXT , " +
                "date INTEGER , " +
                "level INTEGER , " +
                "alert INTEGER , " +
                "code TEXT " +
                ")"
        )
        // bind is left out here, which is where its values are dropped, and the other eight
        // columns keep their order.
        db.execSQL(
            "INSERT INTO lets_user_info SELECT " +
                "_id , " +
                "gear_id , " +
                "reg_id , " +
                "name , " +
                "date , " +
                "level , " +
                "alert , " +
                "code FROM lets_user_info_temp"
        )
        db.execSQL("DROP TABLE lets_user_info_temp")
    }

    companion object {

        fun migrate(db: SQLiteDatabase) {
            return UserInfoMigration().migrateUserInfoTable(db)
        }
    }
}

/*
 * SQLite helper that owns the usage_history table. onCreate builds the full current schema in one
 * statement, and onUpgrade adds the columns that versions 2 and 3 introduced to databases created
 * earlier. The table and column names are public constants for building queries.
 */
package com.OBRENEX.YSD.PDB.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * 应用使用历史数据库
 */
class UsageDatabase(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        const val DATABASE_NAME = "usage_history.db"
        /**
         * Raising this runs onUpgrade on existing databases, so a new column must go both into
         * CREATE_TABLE and into a matching onUpgrade step.
         */
        const val DATABASE_VERSION = 3
        
        const val TABLE_USAGE = "usage_history"
        const val COLUMN_ID = "id"
        const val COLUMN_PACKAGE_NAME = "package_name"
        const val COLUMN_APP_NAME = "app_name"
        const val COLUMN_DEVICE_TYPE = "device_type"
        const val COLUMN_TIMESTAMP = "timestamp"
        const val COLUMN_DURATION = "duration"
        const val COLUMN_IS_BACKGROUND = "is_background"
        const val COLUMN_RISK_LEVEL = "risk_level"
        
        private const val CREATE_TABLE = """
            CREATE TABLE $TABLE_USAGE (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_PACKAGE_NAME TEXT NOT NULL,
                $COLUMN_APP_NAME TEXT NOT NULL,
                $COLUMN_DEVICE_TYPE TEXT NOT NULL,
                $COLUMN_TIMESTAMP INTEGER NOT NULL,
                $COLUMN_DURATION INTEGER DEFAULT 0,
                $COLUMN_IS_BACKGROUND INTEGER DEFAULT 0,
                $COLUMN_RISK_LEVEL TEXT DEFAULT 'SAFE'
            )
        """
    }
    
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CREATE_TABLE)
    }
    
    /**
     * The steps are cumulative: a version-1 database runs both ALTERs, and a version-2 database
     * runs only the second. Fresh installs never reach here, because onCreate already creates
     * every column.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // 升级数据库：添加后台检测列
        if (oldVersion < 2) {
            // Catching here lets the next step still run even if this one fails.
            try {
                db.execSQL("ALTER TABLE $TABLE_USAGE ADD COLUMN $COLUMN_IS_BACKGROUND INTEGER DEFAULT 0")
            } catch (e: Exception) {
                // 列已存在，忽略错误
            }
        }
        // 升级数据库：添加风险等级列
        if (oldVersion < 3) {
            try {
                // Existing rows get 'SAFE' through the column default.
                db.execSQL("ALTER TABLE $TABLE_USAGE ADD COLUMN $COLUMN_RISK_LEVEL TEXT DEFAULT 'SAFE'")
            } catch (e: Exception) {
                // 列已存在，忽略错误
            }
        }
    }
}

/*
 * Wraps two private SharedPreferences files. The instance properties read and write user options
 * in app_settings and fall back to defaults when a key is absent, while the companion functions
 * store and read the token and user ID in user_prefs. Setters use apply, so the disk write happens
 * asynchronously but later reads in this process see the new value. The option lists pair display
 * labels with stored values, where -1 stands for no limit or no cleanup.
 */
package com.OBRENEX.YSD.PDB.utils

import android.content.Context
import android.content.SharedPreferences

class AppSettings(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var recordLimit: Int
        get() = prefs.getInt(KEY_RECORD_LIMIT, DEFAULT_RECORD_LIMIT)
        set(value) = prefs.edit().putInt(KEY_RECORD_LIMIT, value).apply()

    var autoCleanupDays: Int
        get() = prefs.getInt(KEY_AUTO_CLEANUP_DAYS, DEFAULT_CLEANUP_DAYS)
        set(value) = prefs.edit().putInt(KEY_AUTO_CLEANUP_DAYS, value).apply()

    var enableVibration: Boolean
        get() = prefs.getBoolean(KEY_ENABLE_VIBRATION, true)
        set(value) = prefs.edit().putBoolean(KEY_ENABLE_VIBRATION, value).apply()

    var enableSound: Boolean
        get() = prefs.getBoolean(KEY_ENABLE_SOUND, true)
        set(value) = prefs.edit().putBoolean(KEY_ENABLE_SOUND, value).apply()

    var strictMode: Boolean
        get() = prefs.getBoolean(KEY_STRICT_MODE, true)
        set(value) = prefs.edit().putBoolean(KEY_STRICT_MODE, value).apply()

    fun resetToDefaults() {
        // Clears only app_settings, so every property falls back to its default, while the token
        // and user ID in user_prefs are kept.
        prefs.edit().clear().apply()
    }

    /**
     * The Int in each pair is the value stored in recordLimit. The -1 entry is a sentinel meaning
     * no limit rather than a count.
     */
    fun getRecordLimitOptions(): List<Pair<String, Int>> {
        return listOf(
            "15条" to 15,
            "30条（推荐）" to 30,
            "50条" to 50,
            "100条" to 100,
            "无限制" to -1
        )
    }

    /**
     * These values feed autoCleanupDays, with -1 meaning records are never cleaned up. The
     * recommended 30 matches DEFAULT_CLEANUP_DAYS.
     */
    fun getCleanupDaysOptions(): List<Pair<String, Int>> {
        return listOf(
            "7天" to 7,
            "15天" to 15,
            "30天（推荐）" to 30,
            "60天" to 60,
            "永不清理" to -1
        )
    }

    companion object {
        private const val PREFS_NAME = "app_settings"
        private const val USER_PREFS_NAME = "user_prefs"

        private const val KEY_RECORD_LIMIT = "record_limit"
        private const val KEY_AUTO_CLEANUP_DAYS = "auto_cleanup_days"
        private const val KEY_ENABLE_VIBRATION = "enable_vibration"
        private const val KEY_ENABLE_SOUND = "enable_sound"
        private const val KEY_STRICT_MODE = "strict_mode"


        const val DEFAULT_RECORD_LIMIT = 30
        const val DEFAULT_CLEANUP_DAYS = 30

        /**
         * 保存 Token
         */
        fun saveToken(context: Context, token: String) {
            context.getSharedPreferences(USER_PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString("user_token", token)
                .apply()
        }

        /**
         * 获取 Token
         */
        fun getToken(context: Context): String? {
            return context.getSharedPreferences(USER_PREFS_NAME, Context.MODE_PRIVATE)
                .getString("user_token", null)
        }

        /**
         * 获取用户 ID
         */
        fun getUserId(context: Context): String? {
            // Returns null while user_id has never been written to user_prefs.
            return context.getSharedPreferences(USER_PREFS_NAME, Context.MODE_PRIVATE)
                .getString("user_id", null)
        }
    }
}

/*
 * Stores and reads one refresh interval, in milliseconds judging by its default. Each call opens
 * the preferences by name from the given Context.
 */
package com.OBRENEX.YSD.PDB.util

import android.content.Context

object SettingsManager {
    private const val PREFS_NAME = "GuarderSettings"
    private const val KEY_REFRESH_INTERVAL = "refresh_interval"
    private const val DEFAULT_INTERVAL = 2000L // 默认2秒
    
    fun getRefreshInterval(context: Context): Long {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Returns 2000 only when the key was never written.
        return prefs.getLong(KEY_REFRESH_INTERVAL, DEFAULT_INTERVAL)
    }
    
    fun setRefreshInterval(context: Context, interval: Long) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putLong(KEY_REFRESH_INTERVAL, interval).apply()
    }
}

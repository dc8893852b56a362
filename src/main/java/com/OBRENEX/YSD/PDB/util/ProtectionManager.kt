/*
 * Keeps an on/off flag for each of the four ProtectionType values in a private SharedPreferences
 * file, with one boolean key per type. Every read and write goes through getKeyForType, so the
 * enum and the key constants must stay paired. A key that was never written reads as disabled. The
 * aggregate queries loop over, or chain, the single-type check.
 */
package com.OBRENEX.YSD.PDB.util

import android.content.Context
import android.content.SharedPreferences

/**
 * 保护管理器，用于管理四种保护方式的开关状态
 */
class ProtectionManager(private val context: Context) {

    companion object {
        private const val PREF_NAME = "protection_manager_prefs"
        private const val KEY_EAVESDROP_PROTECTION = "eavesdrop_protection_enabled"
        private const val KEY_IMAGE_PROTECTION = "image_protection_enabled"
        private const val KEY_COMMUNICATION_PROTECTION = "communication_protection_enabled"
        private const val KEY_PEEPING_PROTECTION = "peeping_protection_enabled"
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * 启用指定类型的保护
     * @param type 保护类型 (eavesdrop, image, communication, peeping)
     */
    fun enableProtection(type: ProtectionType) {
        val key = getKeyForType(type)
        // apply() changes the in-memory value at once and writes to disk asynchronously, so an
        // isProtectionEnabled call made right after this already sees true.
        prefs.edit().putBoolean(key, true).apply()
    }

    /**
     * 禁用指定类型的保护
     * @param type 保护类型 (eavesdrop, image, communication, peeping)
     */
    fun disableProtection(type: ProtectionType) {
        val key = getKeyForType(type)
        prefs.edit().putBoolean(key, false).apply()
    }

    /**
     * 检查指定类型的保护是否启用
     * @param type 保护类型 (eavesdrop, image, communication, peeping)
     * @return 是否启用
     */
    fun isProtectionEnabled(type: ProtectionType): Boolean {
        val key = getKeyForType(type)
        // The default of false means a fresh or cleared file starts with every protection off.
        return prefs.getBoolean(key, false)
    }

    /**
     * 检查是否有任何保护已启用
     * @return 是否有保护已启用
     */
    fun isAnyProtectionEnabled(): Boolean {
        // Stops at the first enabled type, checked in the order written here.
        return isProtectionEnabled(ProtectionType.EAVESDROP) ||
               isProtectionEnabled(ProtectionType.IMAGE) ||
               isProtectionEnabled(ProtectionType.COMMUNICATION) ||
               isProtectionEnabled(ProtectionType.PEEPING)
    }

    /**
     * 获取所有启用的保护类型
     * @return 启用的保护类型列表
     */
    fun getEnabledProtectionTypes(): List<ProtectionType> {
        val enabledTypes = mutableListOf<ProtectionType>()
        // The result follows enum declaration order: for example, IMAGE and PEEPING enabled gives
        // [IMAGE, PEEPING]. When none is on, the list is empty.
        for (type in ProtectionType.values()) {
            if (isProtectionEnabled(type)) {
                enabledTypes.add(type)
            }
        }
        return enabledTypes
    }

    /**
     * 禁用所有保护
     */
    fun disableAllProtections() {
        for (type in ProtectionType.values()) {
            // Each type is written with its own edit and apply, so this makes four separate
            // commits rather than one batch.
            disableProtection(type)
        }
    }

    /**
     * 根据保护类型获取对应的SharedPreferences键
     * @param type 保护类型
     * @return 对应的键名
     */
    private fun getKeyForType(type: ProtectionType): String {
        // The when is exhaustive over the enum, so adding a ProtectionType without a matching key
        // branch fails to compile.
        return when (type) {
            ProtectionType.EAVESDROP -> KEY_EAVESDROP_PROTECTION
            ProtectionType.IMAGE -> KEY_IMAGE_PROTECTION
            ProtectionType.COMMUNICATION -> KEY_COMMUNICATION_PROTECTION
            ProtectionType.PEEPING -> KEY_PEEPING_PROTECTION
        }
    }

    /**
     * 保护类型枚举
     */
    enum class ProtectionType {
        EAVESDROP,    // 窃听防护
        IMAGE,        // 影像防护
        COMMUNICATION, // 通信防护
        PEEPING       // 偷窥防护
    }

    /**
     * 获取保护类型的中文名称
     * @param type 保护类型
     * @return 中文名称
     */
    fun getProtectionTypeName(type: ProtectionType): String {
        return when (type) {
            ProtectionType.EAVESDROP -> "窃听保护"
            ProtectionType.IMAGE -> "影像保护"
            ProtectionType.COMMUNICATION -> "通信保护"
            ProtectionType.PEEPING -> "偷窥保护"
        }
    }
}

/*
 * Wraps one MMKV instance with the ID app_store behind typed put, get, remove, clear and contains
 * calls, which the app's preference objects use. The instance is created on first access, so MMKV
 * must be initialized before that. Each getter takes a default, which it returns when the key is
 * absent.
 */
package com.example.androidemptyproject.util

import com.tencent.mmkv.MMKV

/**
 * MMKV 存储工具类，提供简洁易用的 Key-Value 接口（单例风格 API）。
 *
 * 使用示例：
 * ```kotlin
 * MMKVStore.putString("token", "abc123")
 * val token = MMKVStore.getString("token")
 * MMKVStore.putInt("count", 42)
 * val count = MMKVStore.getInt("count")
 * ```
 */
object MMKVStore {

    /** MMKV 实例 ID */
    private const val MMAP_ID = "app_store"

    /** 延迟获取 MMKV 实例，首次访问时创建。 */
    private val mmkv: MMKV by lazy {
        MMKV.mmkvWithID(MMAP_ID)
    }

    // ==================== 写入 ====================

    fun putString(key: String, value: String?) {
        mmkv.encode(key, value)
    }

    fun putInt(key: String, value: Int) {
        mmkv.encode(key, value)
    }

    fun putLong(key: String, value: Long) {
        mmkv.encode(key, value)
    }

    fun putBoolean(key: String, value: Boolean) {
        mmkv.encode(key, value)
    }

    fun putFloat(key: String, value: Float) {
        mmkv.encode(key, value)
    }

    fun putDouble(key: String, value: Double) {
        mmkv.encode(key, value)
    }

    // ==================== 读取 ====================

    fun getString(key: String, default: String = ""): String {
        // decodeString can return null, so the elvis keeps this getter non-null for callers that
        // compare the result against keys.
        return mmkv.decodeString(key, default) ?: default
    }

    fun getInt(key: String, default: Int = 0): Int {
        return mmkv.decodeInt(key, default)
    }

    fun getLong(key: String, default: Long = 0L): Long {
        return mmkv.decodeLong(key, default)
    }

    fun getBoolean(key: String, default: Boolean = false): Boolean {
        return mmkv.decodeBool(key, default)
    }

    fun getFloat(key: String, default: Float = 0f): Float {
        return mmkv.decodeFloat(key, default)
    }

    fun getDouble(key: String, default: Double = 0.0): Double {
        return mmkv.decodeDouble(key, default)
    }

    // ==================== 删除 & 清空 ====================

    fun remove(key: String) {
        mmkv.removeValueForKey(key)
    }

    /**
     * Wipes every key in app_store, including the check-in, tag, onboarding and privacy values
     * that the other helpers store here.
     */
    fun clear() {
        mmkv.clearAll()
    }

    // ==================== 检查 ====================

    fun contains(key: String): Boolean {
        return mmkv.containsKey(key)
    }
}

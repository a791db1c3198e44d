/*
 * Stores the privacy consent flag in MMKVStore; reset deletes the key, so isAgreed reads false
 * again.
 */
package com.example.androidemptyproject.util

/** 用户是否已同意隐私政策。 */
object PrivacyPrefs {
    private const val KEY_PRIVACY_AGREED = "is_privacy_agreed"

    fun isAgreed(): Boolean = MMKVStore.getBoolean(KEY_PRIVACY_AGREED, false)

    fun markAgreed() {
        MMKVStore.putBoolean(KEY_PRIVACY_AGREED, true)
    }

    fun reset() {
        MMKVStore.remove(KEY_PRIVACY_AGREED)
    }
}

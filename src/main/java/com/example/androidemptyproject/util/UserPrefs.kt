package com.example.androidemptyproject.util

import com.example.androidemptyproject.net.api.UserInfo

/** 登录态与用户资料（MMKV）。clear() 只删除这里的键，隐私同意与引导状态保留。 */
object UserPrefs {
    private const val KEY_ACCESS_TOKEN = "user_access_token"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_PHONE = "user_phone"
    private const val KEY_NICKNAME = "user_nickname"
    private const val KEY_AVATAR = "user_avatar"
    private val OWN_KEYS = listOf(KEY_ACCESS_TOKEN, KEY_USER_ID, KEY_PHONE, KEY_NICKNAME, KEY_AVATAR)

    fun isLoggedIn(): Boolean = !getAccessToken().isNullOrEmpty()

    fun getAccessToken(): String? = MMKVStore.getString(KEY_ACCESS_TOKEN).ifEmpty { null }

    val nickname: String get() = MMKVStore.getString(KEY_NICKNAME)
    val userPhone: String get() = MMKVStore.getString(KEY_PHONE)
    val avatar: String get() = MMKVStore.getString(KEY_AVATAR)

    /** 保存一次成功登录：令牌与用户资料；资料缺手机号时用登录所填号码。 */
    fun saveLogin(accessToken: String, user: UserInfo?, phone: String) {
        MMKVStore.putString(KEY_ACCESS_TOKEN, accessToken)
        MMKVStore.putLong(KEY_USER_ID, user?.id ?: 0L)
        MMKVStore.putString(KEY_PHONE, user?.phone?.ifBlank { null } ?: phone)
        MMKVStore.putString(KEY_NICKNAME, user?.nickname.orEmpty())
        MMKVStore.putString(KEY_AVATAR, user?.avatar.orEmpty())
    }

    /** 13812345678 → 138****5678；不足 7 位原样返回。 */
    fun maskPhone(phone: String): String =
        if (phone.length < 7) phone else phone.take(3) + "****" + phone.takeLast(4)

    fun clear() {
        OWN_KEYS.forEach { MMKVStore.remove(it) }
    }
}

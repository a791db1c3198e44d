package com.example.androidemptyproject.net.api

import com.google.gson.annotations.SerializedName

/** 当前用户资料；除 id 外均可能为空。 */
data class UserInfo(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("nickname") val nickname: String? = null,
    @SerializedName("avatar") val avatar: String? = null,
)

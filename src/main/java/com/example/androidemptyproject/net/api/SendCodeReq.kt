package com.example.androidemptyproject.net.api

import com.google.gson.annotations.SerializedName

/** 发送验证码请求，字段以 snake_case 发送。 */
data class SendCodeReq(
    @SerializedName("phone") val phone: String,
    @SerializedName("package_name") val packageName: String,
)

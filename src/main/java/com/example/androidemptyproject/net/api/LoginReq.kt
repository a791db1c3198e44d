/*
 * Login request whose fields map to the JSON keys phone, code and package_name, none nullable.
 */
package com.example.androidemptyproject.net.api

import com.google.gson.annotations.SerializedName

data class LoginReq(
    @SerializedName("phone") val phone: String,
    @SerializedName("code") val code: String, // 验证码
    @SerializedName("package_name") val packageName: String,
)

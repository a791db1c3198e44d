/*
 * Holds a login result: user details plus an access token and its type, all nullable.
 */
package com.example.androidemptyproject.net.api

import com.google.gson.annotations.SerializedName

data class LoginData(
    @SerializedName("user") val user: UserInfo? = null,
    @SerializedName("access_token") val accessToken: String? = null,
    @SerializedName("token_type") val tokenType: String? = null,
)

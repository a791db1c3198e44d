package com.example.androidemptyproject.net.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * 认证相关 V2 接口：
 * - 发送验证码：POST **`auth/send_code/v2`**。
 * - 登录：POST **`auth/login/v2`**（请求体为 [LoginReq]）。
 * - 当前用户：GET **`auth/me/v2`**。
 */
interface AuthApiService {

    /** POST auth/send_code/v2 — 发送验证码。 */
    @POST("auth/send_code/v2")
    suspend fun sendCode(@Body req: SendCodeReq): ApiResponse<SendCodeData?>

    /** POST auth/login/v2 — 登录。 */
    @POST("auth/login/v2")
    suspend fun login(@Body req: LoginReq): ApiResponse<LoginData?>

    /** GET auth/me/v2 — 当前用户信息。 */
    @GET("auth/me/v2")
    suspend fun me(): ApiResponse<UserInfo?>
}

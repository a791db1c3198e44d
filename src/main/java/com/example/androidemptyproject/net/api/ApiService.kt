package com.example.androidemptyproject.net.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * 通用接口；路径拼接至 NetworkManager.init 传入的 baseUrl。
 */
interface ApiService {

    /**
     * POST `common/submit`（baseUrl 已含 `/api/` 前缀）。
     */
    @POST("common/submit")
    suspend fun submit(@Body body: Map<String, Any?>): ApiResponse<Any?>

    /** 用户资料。 */
    @GET("user/profile")
    suspend fun getUserProfile(): ApiResponse<Any?>
}

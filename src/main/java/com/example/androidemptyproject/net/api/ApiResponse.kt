package com.example.androidemptyproject.net.api

/**
 * 服务端统一响应包：code 为成功码（见 [ApiConfig.isSuccessV2]）时 data 携带载荷，否则 message 说明原因。
 */
data class ApiResponse<out T>(
    val code: Int? = null,
    val message: String? = null,
    val data: T? = null,
)

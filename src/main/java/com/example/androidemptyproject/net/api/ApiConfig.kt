/*
 * Gathers network-layer constants (success codes, root URLs, timeouts in seconds, header names)
 * and two stateless helpers. currentBaseUrl picks the root URL by a debug flag. isSuccessV2
 * accepts 0, 1 or 200, while isSuccessV2Strict accepts only 1, so a code of 0 passes the first
 * check and fails the second.
 */
package com.example.androidemptyproject.net.api

/**
 * 网络层默认配置：根 URL、成功码、超时与请求头。
 */
object ApiConfig {
    /**
     * A null code equals none of these constants, so both success checks return false for it.
     */
    const val CODE_SUCCESS = 0
    const val CODE_SUCCESS_V2 = 1

    const val CODE_HTTP_OK = 200
    // 调试与生产环境使用同一根 URL
    const val DEBUG_BASE_URL = "https://app.service-host.example/api/"
    const val RELEASE_BASE_URL = "https://app.service-host.example/api/"
    /** 生产环境根路径 */
    const val BASE_URL = RELEASE_BASE_URL

    /** 按构建类型选用的根 URL */
    fun currentBaseUrl(isDebug: Boolean): String =
        if (isDebug) DEBUG_BASE_URL else RELEASE_BASE_URL

    /**
     * 成功：code 为 [CODE_SUCCESS]（0）、[CODE_SUCCESS_V2]（1）或 [CODE_HTTP_OK]（200）。
     */
    fun isSuccessV2(code: Int?): Boolean =
        code == CODE_SUCCESS || code == CODE_SUCCESS_V2 || code == CODE_HTTP_OK

    /**
     * 仅认可 code == [CODE_SUCCESS_V2]（1）为成功。
     */
    fun isSuccessV2Strict(code: Int?): Boolean =
        code == CODE_SUCCESS_V2

    const val CONNECT_TIMEOUT_SECONDS = 10L
    const val READ_TIMEOUT_SECONDS = 15L
    const val WRITE_TIMEOUT_SECONDS = 15L
    const val CALL_TIMEOUT_SECONDS = 30L

    const val HEADER_AUTHORIZATION = "Authorization"
    const val BEARER_PREFIX = "Bearer "
    const val HEADER_USER_AGENT = "User-Agent"
    const val HEADER_PACKAGE_NAME = "X-Package-Name"
    /** 默认 User-Agent */
    const val USER_AGENT_DEFAULT =
        "AndroidEmptyProject/1.0 (com.spellbox.plantcare; Android)"
}

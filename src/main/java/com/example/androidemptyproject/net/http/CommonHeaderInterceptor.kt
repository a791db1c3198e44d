/*
 * Adds shared headers to every outgoing request: a fixed User-Agent and package name, plus a
 * bearer Authorization header whenever a stored access token exists.
 */
package com.example.androidemptyproject.net.http

import com.example.androidemptyproject.net.api.ApiConfig
import com.example.androidemptyproject.util.UserPrefs
import okhttp3.Interceptor
import okhttp3.Response

class CommonHeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val builder = original.newBuilder()

        // 公共 Header
        builder.header(ApiConfig.HEADER_USER_AGENT, "AndroidEmptyProject/1.0 (com.example.app; Android)")
        builder.header(ApiConfig.HEADER_PACKAGE_NAME, "com.example.app")

        // A null or empty token adds nothing; header() replaces any existing value of the same
        // name rather than appending a second one.
        UserPrefs.getAccessToken()?.let {
            if (it.isNotEmpty()) {
                builder.header(ApiConfig.HEADER_AUTHORIZATION, "${ApiConfig.BEARER_PREFIX}$it")
            }
        }

        return chain.proceed(builder.build())
    }
}

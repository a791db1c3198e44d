package com.example.androidemptyproject.net.http

import com.example.androidemptyproject.util.UserPrefs
import okhttp3.Interceptor
import okhttp3.Response

class CommonHeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val builder = original.newBuilder()

        // 公共 Header
        builder.header("User-Agent", "AndroidEmptyProject/1.0 (com.example.app; Android)")
        builder.header("X-Package-Name", "com.example.app")

        // Authorization is set only for a non-empty token. header() replaces any Authorization
        // value the caller already set.
        UserPrefs.getAccessToken()?.let {
            if (it.isNotEmpty()) {
                builder.header("Authorization", "Bearer $it")
            }
        }

        return chain.proceed(builder.build())
    }
}

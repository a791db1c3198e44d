/*
 * Holds one process-wide OkHttpClient, Retrofit and Gson, built once by init() and then shared
 * through createService() and gson(). init() must run first; both accessors check the volatile
 * initialized flag and throw IllegalStateException otherwise. The flag is set only after all three
 * objects are assigned.
 */
package com.example.androidemptyproject.net.http

import android.content.Context
import com.example.androidemptyproject.net.api.ApiConfig
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 网络请求管理者 针对新项目的便捷封装 用户只需要调用init()方法提前初始化即可，不需要考虑其他细节
 * 支持在Application中进行初始化，也可适当延迟初始化，推荐在Application中进行初始化
 */
object NetworkManager
{

    private lateinit var okHttpClient : OkHttpClient
    private lateinit var retrofit : Retrofit
    private lateinit var gson : Gson

    @Volatile
    private var initialized : Boolean = false

    @Synchronized
    fun init(
        context : Context, baseUrl : String = "https://api.example/api/",
        enableLog : Boolean = true
    )
    {

        // Later calls return at once, so passing a different baseUrl or enableLog after the first
        // completed init has no effect.
        if(initialized) return

        gson = GsonBuilder()
            .setLenient()
            .create()

        // Interceptors run in the order they are added, so with logging on, HttpLogger sees each
        // request before CommonHeaderInterceptor adds its headers.
        val interceptors: MutableList<Interceptor> = mutableListOf()
        if (enableLog) interceptors.add(HttpLogger())
        interceptors.add(CommonHeaderInterceptor())

        // 配置OkHttpClient实例
        val okHttpBuilder : OkHttpClient.Builder = OkHttpClient.Builder()
            .connectTimeout(ApiConfig.CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(ApiConfig.READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(ApiConfig.WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .callTimeout(ApiConfig.CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)

        for ( interceptor in interceptors )
        {
            okHttpBuilder.addInterceptor(interceptor)
        }
        okHttpClient = okHttpBuilder.build()

        // Retrofit rejects a base URL whose path does not end in a slash, throwing before
        // initialized is set.
        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        initialized  = true
    }

    fun <T> createService(serviceClass : Class<T>) : T
    {
        check(initialized)
        {
            "NetworkManager 必须先在 Application.onCreate 中调用 init() 初始化"
        }
        return retrofit.create(serviceClass)
    }

    inline fun <reified T> createService() : T
    {
        // For example, createService<Api>() passes Api::class.java to the method above.
        return createService(T::class.java)
    }

    // 仅测试使用：重置状态
    @Synchronized
    fun resetForTest() {
        // Only clears the flag; the old objects remain until the next init() rebuilds and replaces
        // them.
        initialized = false
    }

    /** 返回与 Retrofit 转换器共用的同一 Gson 实例 */
    fun gson(): Gson {
        check(initialized) { "NetworkManager 必须先 init() 后才能使用 gson()" }
        return gson
    }
}

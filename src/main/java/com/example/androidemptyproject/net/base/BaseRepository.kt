package com.example.androidemptyproject.net.base

import com.example.androidemptyproject.net.api.ApiConfig
import com.example.androidemptyproject.net.api.ApiResponse
import java.io.IOException
import kotlinx.coroutines.CancellationException
import retrofit2.HttpException

/**
 * 仓库基类：把接口调用统一转换为 [NetworkResult]。
 */
open class BaseRepository {

    /**
     * 成功码由 [ApiConfig.isSuccessV2] 判定；成功但 data 为空、非成功码、HTTP 错误与网络异常均为 Failure。
     */
    suspend fun <T> safeApiCall(call: suspend () -> ApiResponse<T?>): NetworkResult<T> =
        try {
            val response = call()
            val data = response.data
            when {
                !ApiConfig.isSuccessV2(response.code) ->
                    NetworkResult.Failure(response.code, response.message ?: "请求失败（${response.code}）")
                data == null -> NetworkResult.Failure(response.code, response.message ?: "暂无数据")
                else -> NetworkResult.Success(data)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            NetworkResult.Failure(e.code(), "服务器错误（${e.code()}）")
        } catch (e: IOException) {
            NetworkResult.Failure(null, "网络连接失败，请检查网络后重试")
        } catch (e: RuntimeException) {
            NetworkResult.Failure(null, e.message ?: "请求失败")
        }
}

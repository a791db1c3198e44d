package com.example.androidemptyproject.net.base

/**
 * 网络请求结果：成功时携带非空数据；失败时携带服务端 code（网络异常时为 null）与可展示的提示文案。
 */
sealed class NetworkResult<out T> {
    data class Success<out T>(val data: T) : NetworkResult<T>()

    data class Failure(val code: Int?, val message: String) : NetworkResult<Nothing>()
}

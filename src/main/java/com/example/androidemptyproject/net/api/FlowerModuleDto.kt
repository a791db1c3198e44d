package com.example.androidemptyproject.net.api

import com.google.gson.annotations.SerializedName

/**
 * 模块分类
 */
data class FlowerModuleDto(
    val code: String,
    val name: String,
    val label: String,
    @SerializedName("sort_order") val sortOrder: Int = 0,
)

package com.example.androidemptyproject.net.api

import com.google.gson.annotations.SerializedName

/** GET flower-baodian/v1/articles 的 data 载荷 */
data class FlowerArticleListData(
    val items: List<FlowerArticleDto> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    @SerializedName("page_size") val pageSize: Int = 20
)

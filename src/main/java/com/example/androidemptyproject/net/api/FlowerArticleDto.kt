package com.example.androidemptyproject.net.api

import com.google.gson.annotations.SerializedName

/** 单篇文章 JSON 片段（与列表项一致 + 可选正文） */
data class FlowerArticleDto(
    val id: Int,
    @SerializedName("module_code") val moduleCode: String,
    @SerializedName("module_label") val moduleLabel: String,
    @SerializedName("category_id") val categoryId: Int,
    @SerializedName("category_name") val categoryName: String = "",
    val title: String,
    val summary: String? = null,
    @SerializedName("cover_url") val coverUrl: String? = null,
    @SerializedName("view_count") val viewCount: Int = 0,
    @SerializedName("like_count") val likeCount: Int = 0,
    /** 正文 HTML，可为空 */
    @SerializedName("content_html") val contentHtml: String? = null,
    @SerializedName("sort_order") val sortOrder: Int = 0
)

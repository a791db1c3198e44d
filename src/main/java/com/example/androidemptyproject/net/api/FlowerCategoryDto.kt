package com.example.androidemptyproject.net.api

import com.google.gson.annotations.SerializedName

/**
 * 树型分类节点
 */
data class FlowerCategoryDto(
    val id: Int,
    @SerializedName("module_code") val moduleCode: String,
    @SerializedName("module_label") val moduleLabel: String,
    val name: String,
    val icon: String? = null,
    @SerializedName("image_url") val imageUrl: String? = null,
    @SerializedName("parent_type_value") val parentTypeValue: String? = null,
    @SerializedName("sort_order") val sortOrder: Int = 0,
)

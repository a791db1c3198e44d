package com.example.androidemptyproject.net.api

/**
 * 分类列表
 */
data class FlowerCategoryListData(
    val items: List<FlowerCategoryDto> = emptyList(),
)

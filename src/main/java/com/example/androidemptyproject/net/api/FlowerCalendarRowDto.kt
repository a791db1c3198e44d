package com.example.androidemptyproject.net.api

import com.google.gson.annotations.SerializedName

/**
 * 花历行
 */
data class FlowerCalendarRowDto(
    val id: Int,
    @SerializedName("module_code") val moduleCode: String,
    @SerializedName("region_name") val regionName: String,
    val month: Int,
    val sowing: String? = null,
    val planting: String? = null,
    val cutting: String? = null,
    val transplant: String? = null,
    val harvest: String? = null,
)

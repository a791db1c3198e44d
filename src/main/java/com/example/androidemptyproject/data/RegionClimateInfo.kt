package com.example.androidemptyproject.data

/** 单地区气候说明。 */
data class RegionClimateInfo(
    val region: String,
    val emoji: String,
    val provinces: String,
    val climate: String,
)

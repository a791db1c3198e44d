package com.example.androidemptyproject.net.api

/**
 * 农事日历列表：`GET flower-baodian/v1/calendar` 的 data 载荷。
 */
data class FlowerCalendarListData(
    val items: List<FlowerCalendarRowDto> = emptyList()
)

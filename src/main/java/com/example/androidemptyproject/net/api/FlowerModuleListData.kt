/*
 * Wraps the list of FlowerModuleDto entries in a single items field.
 */
package com.example.androidemptyproject.net.api

data class FlowerModuleListData(
    val items: List<FlowerModuleDto> = emptyList(),
)

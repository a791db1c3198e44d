package com.example.androidemptyproject.data.local

/**
 * Pairs a plant id with an integer count; equality compares both values.
 */
data class PlantLogCount(val plantId: Long, val count: Int)

/*
 * Holds one row of a per-plant count query whose count column is aliased cnt.
 */
package com.example.androidemptyproject.data.local

import androidx.room.ColumnInfo

data class PlantLogCount(val plantId: Long, @ColumnInfo(name = "cnt") val count: Int)

/*
 * Room entity for one plant row, holding its identity, status, tags, pinned flag, timestamps and
 * care settings with defaults, so a new plant needs only a name.
 */
package com.example.androidemptyproject.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Stored in table plants; status and pinned map to columns healthStatus and isFavorite, so raw SQL
 * must use those column names.
 */
@Entity(tableName = "plants")
data class PlantEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val name: String,
    @ColumnInfo(name = "healthStatus") val status: String = "healthy",
    val coverUri: String? = null,
    val note: String? = null,
    val tags: String = "",      // comma-separated
    @ColumnInfo(name = "isFavorite") val pinned: Boolean = false,
    val addedAt: Long = System.currentTimeMillis(),
    val createdAt: Long = System.currentTimeMillis(),
    val lastCareAt: Long = 0L,
    val wantToGrow: Boolean = false,

    // ── 养护设置 ──────────────────────────────────
    val location: String = "",
    val lightNeed: String = "",
    val waterIntervalDays: Int = 3,
    val growthStage: String = "growing",
    val liquidFeedIntervalDays: Int = 14,
    val fertilizeIntervalDays: Int = 30,
    val waterSnoozeUntil: Long = 0L,        // timestamp

    ) {
    /**
     * Splits, trims and drops blanks, so "a, ,b," gives [a, b] and the default empty tags give an
     * empty list.
     */
    fun tagList(): List<String> = tags.split(",").map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Status is a plain String, so nothing forces it to be one of these values.
     */
    companion object {
        const val STATUS_HEALTHY = "healthy"
        const val STATUS_SICK = "sick"
        const val STATUS_DORMANT = "dormant"
    }
}

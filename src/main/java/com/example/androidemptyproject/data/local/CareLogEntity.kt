/*
 * One row per care action on a plant. An id of 0 lets Room assign the key on insert, and createdAt
 * defaults to the time the object is built, in epoch milliseconds.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "care_logs")
data class CareLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val plantId: Long,
    val type: String,
    val note: String? = null,
    val imageUri: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
) {
    /**
     * These strings are the values stored in type.
     */
    companion object {
        const val TYPE_WATER = "water"
        const val TYPE_FERTILIZE = "fertilize"
        const val TYPE_FERTIGATE = "fertigate"
        const val TYPE_PRUNE = "prune"
        const val TYPE_REPOT = "repot"
        const val TYPE_STATUS = "status"
    }
}

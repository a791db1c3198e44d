/*
 * One diary row. The plantId, diaryType and solarTerm fields mirror the columns added by the 6→7
 * migration, whose SQL defaults match the constructor defaults here.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "diaries")
data class DiaryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val content: String,
    val imageUri: String? = null,
    /** 心情，默认 sunny */
    val mood: String = "sunny",
    val createdAt: Long = System.currentTimeMillis(),
    /** 关联植物 id，可为 null */
    val plantId: Long? = null,
    /** 日记类型：note / grow / bloom / pest */
    val diaryType: String = TYPE_NOTE,
    /** 当日节气，无则空串 */
    val solarTerm: String = "",
) {
    /**
     * These strings are the values stored in diaryType, and TYPE_NOTE is the default.
     */
    companion object {
        const val TYPE_NOTE = "note"
        const val TYPE_GROW = "grow"
        const val TYPE_BLOOM = "bloom"
        const val TYPE_PEST = "pest"
    }
}

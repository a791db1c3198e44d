/*
 * Maps diary type and mood codes to string resources and formats creation timestamps as month and
 * day labels.
 */
package com.example.androidemptyproject.util

import android.content.Context
import com.example.androidemptyproject.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DiaryUiHelper {
    /**
     * Both formatters use the CHINA locale and the device's default time zone.
     */
    private val monthFmt = SimpleDateFormat("yyyy年M月", Locale.CHINA)
    private val dayFmt = SimpleDateFormat("M月d日", Locale.CHINA)

    /**
     * Any unrecognized type code, including an empty one, falls back to the note label.
     */
    fun typeLabel(context: Context, type: String): String = when (type) {
        "grow" -> context.getString(R.string.diary_type_grow)
        "bloom" -> context.getString(R.string.diary_type_bloom)
        "pest" -> context.getString(R.string.diary_type_pest)
        else -> context.getString(R.string.diary_type_note)
    }

    /**
     * Any mood other than cloudy or rainy shows as sunny.
     */
    fun moodLabel(context: Context, mood: String): String = when (mood) {
        "cloudy" -> context.getString(R.string.diary_mood_cloudy)
        "rainy" -> context.getString(R.string.diary_mood_rainy)
        else -> context.getString(R.string.diary_mood_sunny)
    }

    fun monthKey(createdAt: Long): String = monthFmt.format(Date(createdAt))

    fun dayLabel(createdAt: Long): String = dayFmt.format(Date(createdAt))
}

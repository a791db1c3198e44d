/*
 * Stores the set of plant ids checked today in MMKVStore as a comma-joined string, together with
 * the day it belongs to. Every read and write calls ensureToday first, so the first access on a
 * new day empties the set.
 */
package com.example.androidemptyproject.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CareChecklistPrefs {
    private const val KEY_DATE = "care_checklist_day"
    private const val KEY_IDS = "care_checklist_plant_ids"

    /**
     * The day key is year-month-day text, and ensureToday compares it as a string.
     */
    private fun todayKey(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())

    // Resets the checked list whenever the stored day differs from today
    private fun ensureToday() {
        if (MMKVStore.getString(KEY_DATE) != todayKey()) {
            MMKVStore.putString(KEY_DATE, todayKey())
            MMKVStore.putString(KEY_IDS, "")
        }
    }

    fun checkedIds(): Set<Long> {
        ensureToday()
        // Splitting an empty string gives one empty entry, which toLongOrNull drops, so a cleared
        // list reads as an empty set.
        return MMKVStore.getString(KEY_IDS, "").split(",")
            .mapNotNull { it.trim().toLongOrNull() }
            .toSet()
    }

    fun isChecked(plantId: Long): Boolean = plantId in checkedIds()

    fun setChecked(plantId: Long, checked: Boolean) {
        ensureToday()
        // Rewrites the whole string; a duplicate add or a missing remove leaves the contents
        // unchanged.
        val ids = checkedIds().toMutableSet()
        if (checked) ids.add(plantId) else ids.remove(plantId)
        MMKVStore.putString(KEY_IDS, ids.joinToString(","))
    }

    fun checkedCount(): Int = checkedIds().size
}

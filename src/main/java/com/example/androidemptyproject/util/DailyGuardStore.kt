/*
 * Stores one boolean per date-and-plant pair in MMKVStore under its own key. Unmarked pairs read
 * as false.
 */
package com.example.androidemptyproject.util

object DailyGuardStore {
    private fun keyFor(dateKey: Long, plantId: Long): String =
        "guard_done_${dateKey}_$plantId"

    fun markDone(dateKey: Long, plantId: Long) {
        MMKVStore.putBoolean(keyFor(dateKey, plantId), true)
    }

    fun isDone(dateKey: Long, plantId: Long): Boolean =
        MMKVStore.getBoolean(keyFor(dateKey, plantId), false)
}

/*
 * Keeps a local daily check-in streak, a capped check-in history and two once-per-month dismiss
 * flags in MMKVStore. Days are keyed as year-dayOfYear strings from the device calendar and months
 * as year-month. performCheckIn writes the last day, the streak and the history together, and
 * recentCheckInStatus reads the history back to build a row of day cells that ends with today.
 */
package com.example.androidemptyproject.util

import java.util.Calendar

/**
 * 种草打卡与周历 streak（本地，MMKV）。
 */
object FeaturePrefs {

    private const val KEY_CHECKIN_STREAK = "checkin_streak"
    private const val KEY_LAST_CHECKIN_DAY = "last_checkin_day"
    private const val KEY_CHECKIN_HISTORY = "checkin_history"
    private const val KEY_BANNER_DISMISS = "diary_banner_dismiss_month"
    private const val KEY_SOLAR_CARD_DISMISS = "baodian_solar_card_dismiss_month"

    /**
     * History entries are joined with this control character, so a day key must never contain it.
     */
    private const val HISTORY_SEP = "\u0001"
    private const val MAX_HISTORY = 60

    fun getCheckInStreak(): Int = MMKVStore.getInt(KEY_CHECKIN_STREAK, 0)

    fun isCheckedInToday(): Boolean = MMKVStore.getString(KEY_LAST_CHECKIN_DAY, "") == dayKey()

    /**
     * Returns the streak after checking in: a second check-in on the same day keeps the stored
     * streak and writes nothing, a last day equal to yesterday adds one (4 becomes 5), and any gap
     * or an empty store restarts the streak at 1.
     */
    fun performCheckIn(): Int {
        val today = dayKey()
        val last = MMKVStore.getString(KEY_LAST_CHECKIN_DAY, "")
        val newStreak = when {
            last == today -> getCheckInStreak()
            last == yesterdayKey() -> getCheckInStreak() + 1
            else -> 1
        }
        if (last != today) {
            MMKVStore.putString(KEY_LAST_CHECKIN_DAY, today)
            MMKVStore.putInt(KEY_CHECKIN_STREAK, newStreak)
            appendHistory(today)
        }
        return newStreak
    }

    /**
     * Walks back from today one day per step and marks a day checked if its key is in the history,
     * then reverses the list so the oldest day comes first and today comes last; days = 0 gives an
     * empty list.
     */
    fun recentCheckInStatus(days: Int = 7): List<CheckInDayUi> {
        val history = getHistorySet()
        val cal = Calendar.getInstance()
        // Indexed by DAY_OF_WEEK - 1, since Calendar numbers Sunday as 1, so Sunday maps to the
        // first name.
        val names = listOf("日", "一", "二", "三", "四", "五", "六")
        val out = ArrayList<CheckInDayUi>()
        for (i in 0 until days) {
            val c = cal.clone() as Calendar
            c.add(Calendar.DAY_OF_YEAR, -i)
            val key = dayKeyFor(c)
            val today = dayKey()
            val monthDay = "${c.get(Calendar.MONTH) + 1}/${c.get(Calendar.DAY_OF_MONTH)}"
            out.add(
                CheckInDayUi(
                    dayKey = key,
                    labelDate = monthDay,
                    weekLabel = names[c.get(Calendar.DAY_OF_WEEK) - 1],
                    checked = history.contains(key) || (key == today && isCheckedInToday()),
                    isToday = key == today,
                ),
            )
        }
        return out.reversed()
    }

    /**
     * A dismissal holds only for the month it was stored in; once the year-month key changes, the
     * banner counts as not dismissed again.
     */
    fun isDiaryBannerDismissed(): Boolean = MMKVStore.getString(KEY_BANNER_DISMISS, "") == monthKey()

    fun dismissDiaryBanner() {
        MMKVStore.putString(KEY_BANNER_DISMISS, monthKey())
    }

    fun isSolarCardDismissed(): Boolean = MMKVStore.getString(KEY_SOLAR_CARD_DISMISS, "") == monthKey()

    fun dismissSolarCard() {
        MMKVStore.putString(KEY_SOLAR_CARD_DISMISS, monthKey())
    }

    private fun getHistorySet(): Set<String> {
        val raw = MMKVStore.getString(KEY_CHECKIN_HISTORY, "")
        if (raw.isEmpty()) return emptySet()
        return raw.split(HISTORY_SEP).filter { it.isNotEmpty() }.toSet()
    }

    private fun appendHistory(day: String) {
        val updated = getHistorySet() + day
        // Keys are "year-dayOfYear"; compare both parts numerically so the newest days are kept
        val trimmed = updated.sortedWith(
            compareByDescending<String> { it.substringBefore('-').toIntOrNull() ?: 0 }
                .thenByDescending { it.substringAfter('-').toIntOrNull() ?: 0 },
        ).take(MAX_HISTORY)
        MMKVStore.putString(KEY_CHECKIN_HISTORY, trimmed.joinToString(HISTORY_SEP))
    }

    private fun dayKey(): String = dayKeyFor(Calendar.getInstance())

    private fun dayKeyFor(c: Calendar): String =
        "${c.get(Calendar.YEAR)}-${c.get(Calendar.DAY_OF_YEAR)}"

    /**
     * Calendar.add rolls across the year, so on the first day of a year this gives the key for the
     * last day of the previous year.
     */
    private fun yesterdayKey(): String {
        val c = Calendar.getInstance()
        c.add(Calendar.DAY_OF_YEAR, -1)
        return dayKeyFor(c)
    }

    private fun monthKey(): String {
        val c = Calendar.getInstance()
        return "${c.get(Calendar.YEAR)}-${c.get(Calendar.MONTH) + 1}"
    }
}

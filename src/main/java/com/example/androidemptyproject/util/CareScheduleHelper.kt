/*
 * Turns CareSchedule.Plan values into watering lists and day countdowns. Day boundaries are
 * delegated to CareSchedule.
 */
package com.example.androidemptyproject.util

import com.example.androidemptyproject.data.local.PlantEntity
import java.util.concurrent.TimeUnit

object CareScheduleHelper {
    private const val MS_PER_DAY = 86_400_000L

    fun overduePlants(plans: List<CareSchedule.Plan>): List<PlantEntity> =
        plans.filter { it.waterDueToday }.map { it.plant }

    fun dueWithinDays(
        plans: List<CareSchedule.Plan>,
        days: Int,
        now: Long = System.currentTimeMillis()
    ): List<PlantEntity> {
        // The window is at least one day. For days ≤ 0, end is now + 86,400,000 ms; for days = 3,
        // it is now + 259,200,000 ms. Plans flagged due today are kept even outside the window.
        val end = now + days.coerceAtLeast(1) * MS_PER_DAY
        return plans
            .filter { it.waterDueMillis in now..end || it.waterDueToday }
            .map { it.plant }
    }

    fun daysUntilWater(plan: CareSchedule.Plan, now: Long = System.currentTimeMillis()): Int {
        val diff = plan.waterDueMillis - now
        // Due times that are now or past give 0. Otherwise whole days are truncated, so 36 hours
        // ahead gives 1.
        if (diff <= 0L) return 0
        return TimeUnit.MILLISECONDS.toDays(diff).toInt().coerceAtLeast(0)
    }

    fun isTodayLogged(plantId: Long, logsTodayPlantIds: Set<Long>): Boolean =
        plantId in logsTodayPlantIds

    fun startOfDay(millis: Long = System.currentTimeMillis()): Long = CareSchedule.startOfDay(millis)

    fun endOfDay(start: Long): Long = CareSchedule.endOfDay(start)
}

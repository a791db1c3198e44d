/*
 * Pins CareSchedule.buildPlan as a pure function of a plant, its care logs and a current time,
 * with no database or Android runtime involved. The at helper builds noon on the 15th of a given
 * 2026 month in the default time zone. That way seasonal factors are chosen by month, and results
 * do not depend on the day the test runs. The tests cover which log counts as the latest of its
 * type, how the watering interval is scaled by stage, season and light, which pauses block feeding
 * and which reason wins, and how snoozes and watering days move the due times.
 */
package com.example.androidemptyproject

import com.example.androidemptyproject.data.local.CareLogEntity
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.util.CareSchedule
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CareScheduleTest {

    /**
     * One day in milliseconds.
     */
    private val day = 86_400_000L

    /** Noon on the 15th of [month] (1-based) in the default time zone. */
    private fun at(month: Int): Long =
        Calendar.getInstance().apply { clear(); set(2026, month - 1, 15, 12, 0) }.timeInMillis

    private fun log(type: String, createdAt: Long) = CareLogEntity(plantId = 1, type = type, createdAt = createdAt)

    /**
     * By default the plan has no logs and is taken at noon on April 15.
     */
    private fun plan(plant: PlantEntity, logs: List<CareLogEntity> = emptyList(), now: Long = at(4)) =
        CareSchedule.buildPlan(plant, logs, now)

    @Test
    fun theLatestLogOfATypeCountsWhateverTheOrder() {
        val now = at(4)
        val plant = PlantEntity(id = 1, name = "绿萝", addedAt = now - 30 * day)
        // Oldest first, as logsForPlantOnce gives them.
        val logs = listOf(
            log("water", now - 10 * day), log("fertilize", now - 20 * day),
            log("water", now - day), log("fertilize", now - 2 * day),
        )
        val p = plan(plant, logs, now)
        assertEquals(now - day, p.lastWaterAt)
        assertEquals(now - 2 * day, p.lastFertilizeAt)
        // The due time is the last watering plus a three-day interval: (now − 1 day) + 3 days =
        // now + 2 days.
        assertEquals(now + 2 * day, p.waterDueMillis)
        assertFalse(p.waterDueToday)
        assertEquals(1, p.daysSinceLastWater)
        // Reversing the logs gives an equal plan. So buildPlan takes the newest createdAt of each
        // type, not the last log in the list.
        assertEquals(p, plan(plant, logs.reversed(), now))
    }

    @Test
    fun intervalsStackStageSeasonAndLight() {
        fun water(base: Int, stage: String, light: String, month: Int) = plan(
            PlantEntity(name = "x", waterIntervalDays = base, growthStage = stage, lightNeed = light, addedAt = at(month)),
            now = at(month),
        ).effectiveWaterIntervalDays
        // In April, a growing plant in partial light keeps its base interval, so every factor here
        // is 1.
        assertEquals(3, water(3, CareSchedule.GROWTH_GROWING, CareSchedule.LIGHT_PARTIAL, 4))
        // 5 × 2.0 (dormant) × 1.4 (January) × 1.25 (shade) = 17.5
        assertEquals(17, water(5, CareSchedule.GROWTH_DORMANT, CareSchedule.LIGHT_SHADE, 1))
        // 3 × 0.9 (blooming) × 0.85 (July) = 2.3; 1 × 0.9 × 0.85 × 0.8 (full sun) is raised to 1
        assertEquals(2, water(3, CareSchedule.GROWTH_BLOOMING, CareSchedule.LIGHT_PARTIAL, 7))
        assertEquals(1, water(1, CareSchedule.GROWTH_BLOOMING, CareSchedule.LIGHT_FULL, 7))
        // A base interval of zero still gives one day, the same floor that raises the full-sun
        // case to 1.
        assertEquals(1, water(0, CareSchedule.GROWTH_GROWING, CareSchedule.LIGHT_PARTIAL, 4))

        // Liquid feed doubles its interval in winter.
        val feed = PlantEntity(name = "x", liquidFeedIntervalDays = 7)
        // With no feed logs, the liquid-feed due time counts from addedAt: 14 days in December and
        // 7 in April.
        assertEquals(at(12) + 14 * day, plan(feed.copy(addedAt = at(12)), now = at(12)).fertigateDueMillis)
        assertEquals(at(4) + 7 * day, plan(feed.copy(addedAt = at(4))).fertigateDueMillis)
    }

    @Test
    fun feedingPausesWaterSnoozesAndWaterDayFertigate() {
        val now = at(4)
        val base = PlantEntity(id = 1, name = "月季", addedAt = now - 60 * day)
        plan(base).run {
            // Sixty days without any log makes all three tasks due, and no pause reason is set.
            assertTrue(fertilizeDueToday && fertigateDueToday && waterDueToday)
            assertNull(pauseReasonRes)
        }
        // Repotting pauses both feeds for 14 days.
        plan(base, listOf(log("repot", now - 13 * day))).run {
            assertTrue(fertigatePaused && fertilizePaused)
            assertFalse(fertilizeDueToday || fertigateDueToday)
            assertEquals(R.string.schedule_pause_repot, pauseReasonRes)
        }
        // At exactly 14 days the repot pause has ended, so the pause covers only repots less than
        // 14 days old.
        assertFalse(plan(base, listOf(log("repot", now - 14 * day))).fertilizePaused)
        // Winter pauses only the fertilizer.
        plan(base.copy(addedAt = at(1) - 60 * day), now = at(1)).run {
            assertTrue(fertilizePaused)
            assertFalse(fertigatePaused)
            assertEquals(R.string.schedule_pause_winter, pauseReasonRes)
        }
        // Sickness wins over a fresh repot when the pause reason is chosen.
        assertEquals(R.string.schedule_pause_sick,
            plan(base.copy(status = "sick"), listOf(log("repot", now - day))).pauseReasonRes)
        assertEquals(R.string.schedule_pause_dormant, plan(base.copy(status = "dormant")).pauseReasonRes)
        // A plant marked wantToGrow has no watering or fertilizing due, and it shows its own
        // reason.
        plan(base.copy(wantToGrow = true)).run {
            assertFalse(waterDueToday || fertilizeDueToday)
            assertEquals(R.string.schedule_want_to_grow, pauseReasonRes)
        }

        // Liquid feed waits for a watering day even when its own interval has passed.
        plan(base, listOf(log("water", now - day))).run {
            // Watered yesterday, so nothing is due today. Liquid feed is held back as well,
            // although sixty days have passed since it was due.
            assertFalse(waterDueToday)
            assertFalse(fertigateDueToday)
        }
        // A snooze pushes an overdue watering past it; once it has passed, the watering is due now.
        plan(base.copy(waterSnoozeUntil = now + 2 * day)).run {
            assertEquals(now + 2 * day, waterDueMillis)
            assertFalse(waterDueToday)
        }
        // Once the snooze has passed, the overdue watering is due at now, not at the old due time.
        assertEquals(now, plan(base.copy(waterSnoozeUntil = now - day)).waterDueMillis)
    }
}

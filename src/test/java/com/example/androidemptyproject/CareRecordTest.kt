/*
 * Checks LocalDataRepository's care actions on a freshly reset database. It covers how a soil-wet
 * snooze, fertilizing and fertigating change the stored plant, its care logs and the plan from
 * buildPlan. It also covers how growth-stage updates move the plant's status. Each test runs
 * inside runBlocking because the repository calls suspend, and careLogs is a Flow that is read
 * once with first.
 */
package com.example.androidemptyproject

import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.util.CareSchedule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CareRecordTest {

    /**
     * One day in milliseconds, used for every offset below.
     */
    private val day = 86_400_000L
    private lateinit var repo: LocalDataRepository

    @Before
    fun setUp() {
        TestSupport.resetDatabase()
        repo = LocalDataRepository(RuntimeEnvironment.getApplication())
    }

    @Test
    fun soilWetSnoozesAndFertigateOrFertilizeRecordTheirLogs() = runBlocking {
        // The plant was added ten days ago and has no care logs, so a watering is already due on
        // the first plan.
        val id = repo.addPlant(PlantEntity(name = "月季", addedAt = System.currentTimeMillis() - 10 * day))
        assertTrue(repo.buildPlan(repo.getPlant(id)!!).waterDueToday)

        repo.snoozeWaterSoilWet(id)
        val snoozed = repo.getPlant(id)!!
        // The snooze ends two days after the start of today, not two days after the current
        // moment. So a snooze set late in the evening still lasts until midnight two days on.
        assertEquals(CareSchedule.startOfDay() + 2 * day, snoozed.waterSnoozeUntil)
        assertFalse(repo.buildPlan(snoozed).waterDueToday)

        // Fertilizing without water keeps the snooze and writes no water log.
        repo.recordFertilize(id, alsoWater = false)
        assertEquals(listOf("fertilize"), repo.careLogs(id).first().map { it.type })
        assertEquals(snoozed.waterSnoozeUntil, repo.getPlant(id)!!.waterSnoozeUntil)

        repo.recordFertigate(id)
        // careLogs lists the newest first. The water log is stamped one millisecond after the
        // fertigate log, so the pair always comes back in a fixed order even though both are
        // written at the same moment.
        val (water, fertigate) = repo.careLogs(id).first()
        assertEquals("water" to "fertigate", water.type to fertigate.type)
        assertEquals(fertigate.createdAt + 1, water.createdAt)
        val plant = repo.getPlant(id)!!
        // Fertigating also waters the plant, so it clears the snooze and moves lastCareAt to the
        // water log's time.
        assertEquals(0L, plant.waterSnoozeUntil)
        assertEquals(water.createdAt, plant.lastCareAt)
        repo.buildPlan(plant).run {
            assertEquals(water.createdAt, lastWaterAt)
            assertEquals(fertigate.createdAt, lastFertigateAt)
            assertFalse(waterDueToday)
        }

        repo.recordFertilize(id, alsoWater = true)
        assertEquals(listOf("water", "fertilize"), repo.careLogs(id).first().take(2).map { it.type })
    }

    @Test
    fun growthStageMovesTheStatus() = runBlocking {
        val id = repo.addPlant(PlantEntity(name = "绿萝"))
        // Applies a stage update and returns the stored stage and status as a pair, so each step
        // can be compared in one assertion.
        suspend fun update(stage: String, sick: Boolean = false): Pair<String, String> {
            repo.updateGrowthStage(id, stage, sick)
            return repo.getPlant(id)!!.let { it.growthStage to it.status }
        }
        assertEquals("dormant" to "dormant", update("dormant"))
        // A healthy plant leaving dormancy for growing is marked healthy.
        assertEquals("growing" to "healthy", update("growing"))
        assertEquals("blooming" to "sick", update("blooming", sick = true))
        // Growing again does not cure a sick plant; sickness wins over dormancy.
        assertEquals("growing" to "sick", update("growing"))
        assertEquals("dormant" to "sick", update("dormant", sick = true))
    }
}

/*
 * Round-trips one plant and one care log through LocalDataRepository on a reset database. It then
 * checks the reads derived from them: tag splitting, lastCareAt set from the log's time, the sick
 * count, and the per-plant log counts.
 */
package com.example.androidemptyproject

import org.robolectric.RuntimeEnvironment
import com.example.androidemptyproject.data.local.CareLogEntity
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.data.local.PlantEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalDatabaseTest {

    @Before
    fun setUp() = TestSupport.resetDatabase()

    @Test
    fun plantAndCareLogAreStoredAndReadBack() = runBlocking {
        val repo = LocalDataRepository(RuntimeEnvironment.getApplication())
        // Tags are stored as one comma-joined string, and tagList splits them back in order.
        val id = repo.addPlant(PlantEntity(name = "绿萝", status = "sick", pinned = true, tags = "阳台,多肉"))
        repo.addCareLog(CareLogEntity(plantId = id, type = CareLogEntity.TYPE_PRUNE, note = "剪掉黄叶", createdAt = 1_000L))

        val plant = repo.getPlant(id)!!
        assertEquals("绿萝", plant.name)
        assertEquals(listOf("阳台", "多肉"), plant.tagList())
        // Any care log moves the plant's last care time.
        assertEquals(1_000L, plant.lastCareAt)
        assertEquals(1, repo.observeSickCount().first())
        // The log counts map each plant id to its number of care logs.
        assertEquals(mapOf(id to 1), repo.observeLogCounts().first())
        val log = repo.careLogs(id).first().single()
        assertEquals("prune" to "剪掉黄叶", log.type to log.note)
    }
}

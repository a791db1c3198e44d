/*
 * Gathers the plant, care-log and diary DAOs of one database behind a single API: observe methods
 * hand back DAO Flows, and suspend methods do one-shot reads and writes. Care entries are written
 * through addCareLog, which also moves the plant's lastCareAt, and recording any water entry also
 * clears a water snooze. Plans come from passing a plant, its full log list and a shared now into
 * CareSchedule.buildPlan. Growth-stage changes also derive the plant's status.
 */
package com.example.androidemptyproject.data.local

import android.content.Context
import com.example.androidemptyproject.util.CareSchedule
import java.util.Calendar
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class LocalDataRepository(context: Context) {
    private val db = AppDatabase.get(context)
    private val plantDao = db.plantDao()
    private val careLogDao = db.careLogDao()
    private val diaryDao = db.diaryDao()

    fun observePlants(): Flow<List<PlantEntity>> = plantDao.observePlants()
    fun observePlantCount(): Flow<Int> = plantDao.observePlantCount()
    fun observeHealthyCount(): Flow<Int> = plantDao.observeHealthyCount()
    fun observeDormantCount(): Flow<Int> = plantDao.observeDormantCount()
    fun observeSickCount(): Flow<Int> = plantDao.observeSickCount()

    fun observeMonthCareCount(): Flow<Int> {
        // Start of the current month in the device's default zone: on the 17th at 14:30 this gives
        // the 1st at 00:00:00.000. It is computed once per call, so the returned Flow keeps this
        // start even after the month changes.
        val start = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        return careLogDao.observeMonthCareCount(start)
    }

    fun observeDiaries(): Flow<List<DiaryEntity>> = diaryDao.observeAll()
    fun observeDiaryCount(): Flow<Int> = diaryDao.observeCount()

    fun careLogs(plantId: Long): Flow<List<CareLogEntity>> = careLogDao.logsForPlant(plantId)
    fun observeLogCount(plantId: Long): Flow<Int> = careLogDao.observeLogCount(plantId)
    /**
     * Rows become a plantId-to-count map; if two rows share a plantId, the later one wins, and a
     * plant with no row has no key rather than 0.
     */
    fun observeLogCounts(): Flow<Map<Long, Int>> = careLogDao.observeLogCounts()
        .map { rows -> rows.associate { it.plantId to it.count } }

    suspend fun addPlant(plant: PlantEntity): Long = plantDao.insert(plant)

    suspend fun updatePlant(plant: PlantEntity) {
        plantDao.update(plant)
    }

    suspend fun getPlant(id: Long): PlantEntity? = plantDao.getById(id)

    suspend fun deletePlant(id: Long) {
        // Logs for the plant are removed before the plant row, so no care log is left pointing at
        // the deleted id.
        careLogDao.deleteForPlant(id)
        plantDao.delete(id)
    }

    suspend fun addCareLog(log: CareLogEntity) {
        // Every log moves lastCareAt to its createdAt, whatever its type. If the plant is gone,
        // only the log is written.
        careLogDao.insert(log)
        plantDao.getById(log.plantId)?.let { plant ->
            plantDao.update(plant.copy(lastCareAt = log.createdAt))
        }
    }

    suspend fun deleteCareLog(id: Long) {
        careLogDao.delete(id)
    }

    suspend fun latestCare(plantId: Long): CareLogEntity? = careLogDao.latestForPlant(plantId)

    suspend fun logsForPlantOnce(plantId: Long): List<CareLogEntity> = careLogDao.logsForPlantOnce(plantId)

    suspend fun buildPlan(plant: PlantEntity, now: Long = System.currentTimeMillis()): CareSchedule.Plan =
        CareSchedule.buildPlan(plant, logsForPlantOnce(plant.id), now)

    suspend fun buildAllPlans(now: Long = System.currentTimeMillis()): List<CareSchedule.Plan> =
        plantDao.allPlants().map { buildPlan(it, now) }

    suspend fun buildPlansFromList(plants: List<PlantEntity>, now: Long = System.currentTimeMillis()): List<CareSchedule.Plan> =
        plants.map { CareSchedule.buildPlan(it, logsForPlantOnce(it.id), now) }

    suspend fun recordWater(plantId: Long) {
        // createdAt is left to the entity's default here, unlike the paired entries below, and the
        // snooze is cleared after the log is written.
        addCareLog(CareLogEntity(plantId = plantId, type = "water"))
        clearWaterSnooze(plantId)
    }

    suspend fun recordFertigate(plantId: Long) {
        val now = System.currentTimeMillis()
        // The water entry is stamped one millisecond later, so the two entries never share a
        // timestamp and water is the newer one. It is also added last, so lastCareAt ends at
        // now + 1.
        addCareLog(CareLogEntity(plantId = plantId, type = "fertigate", createdAt = now))
        addCareLog(CareLogEntity(plantId = plantId, type = "water", createdAt = now + 1))
        clearWaterSnooze(plantId)
    }

    suspend fun recordFertilize(plantId: Long, alsoWater: Boolean) {
        val now = System.currentTimeMillis()
        addCareLog(CareLogEntity(plantId = plantId, type = "fertilize", createdAt = now))
        // Without the water entry the snooze stays in place, since only watering clears it.
        if (alsoWater) {
            addCareLog(CareLogEntity(plantId = plantId, type = "water", createdAt = now + 1))
            clearWaterSnooze(plantId)
        }
    }

    /** Soil still wet: pause watering until midnight two days from today. */
    suspend fun snoozeWaterSoilWet(plantId: Long) {
        // An unknown id is a silent no-op.
        val plant = plantDao.getById(plantId) ?: return
        plantDao.update(
            plant.copy(waterSnoozeUntil = CareSchedule.snoozeWaterTwoDays()),
        )
    }

    private suspend fun clearWaterSnooze(plantId: Long) {
        val plant = plantDao.getById(plantId) ?: return
        // A snooze of zero or below counts as none, so no update is written in that case.
        if (plant.waterSnoozeUntil <= 0L) return
        plantDao.update(plant.copy(waterSnoozeUntil = 0L))
    }

    suspend fun updateGrowthStage(plantId: Long, stage: String, markSick: Boolean = false) {
        // Status follows the stage: "dormant" forces status "dormant", "growing" turns a dormant
        // plant back to "healthy", and any other stage keeps the status. markSick is applied last
        // and wins, so stage "dormant" with markSick gives "sick".
        val plant = plantDao.getById(plantId) ?: return
        var updated = plant.copy(growthStage = stage)
        when {
            stage == "dormant" -> {
                updated = updated.copy(status = "dormant")
            }
            stage == "growing" && plant.status == "dormant" -> {
                updated = updated.copy(status = "healthy")
            }
        }
        if (markSick) {
            updated = updated.copy(status = "sick")
        }
        plantDao.update(updated)
    }

    suspend fun addDiary(diary: DiaryEntity): Long = diaryDao.insert(diary)

    suspend fun getDiary(id: Long): DiaryEntity? = diaryDao.getById(id)

    suspend fun updateDiary(diary: DiaryEntity) {
        diaryDao.update(diary)
    }

    suspend fun plantNameForDiary(plantId: Long?): String? =
        plantId?.let { plantDao.getById(it)?.name }

    suspend fun allPlants() = plantDao.allPlants()

    suspend fun careLogsBetween(fromMillis: Long, toMillis: Long) =
        careLogDao.logsBetween(fromMillis, toMillis)
}

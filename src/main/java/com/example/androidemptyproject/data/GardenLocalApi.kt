/*
 * Wraps a LocalDataRepository built from the given context and exposes suspend calls for plants,
 * care plans and care logs, plus two non-suspending daily guard calls. The overdue and due-soon
 * lists build every plan through the repository and then filter them with CareScheduleHelper. The
 * per-plant water queries build a single plan instead. Guard status and today's watered IDs are
 * both keyed on CareScheduleHelper.startOfDay(), so they agree on which day counts as today.
 */
package com.example.androidemptyproject.data

import android.content.Context
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.util.CareSchedule
import com.example.androidemptyproject.util.CareScheduleHelper
import com.example.androidemptyproject.util.DailyGuardStore
import kotlinx.coroutines.flow.first

/**
 * 本地花园接口（协程版）。数据读写均通过 [LocalDataRepository] 在本地完成。
 */
class GardenLocalApi(context: Context) {
    private val repo = LocalDataRepository(context)

    /** 花园列表。 */
    suspend fun fetchPlants(): List<PlantEntity> = repo.allPlants()

    /** 周期计划列表。 */
    suspend fun fetchPlans(): List<CareSchedule.Plan> = repo.buildAllPlans()

    /** 已逾期未浇水的植物。 */
    suspend fun fetchOverdue(): List<PlantEntity> =
        CareScheduleHelper.overduePlants(fetchPlans())

    /** 未来 N 天内需要浇水的植物。 */
    suspend fun fetchDueNextDays(days: Int): List<PlantEntity> =
        CareScheduleHelper.dueWithinDays(fetchPlans(), days)

    /** 虚拟浇水：为该植物记录一次浇水。 */
    suspend fun recordWater(plantId: Long) {
        repo.recordWater(plantId)
    }

    /** 标记该植物今日的守护已完成。 */
    fun markGuardDone(plantId: Long) {
        // Guard state is keyed by day start plus plant ID, so a mark made today is not found under
        // the next day's key.
        DailyGuardStore.markDone(CareScheduleHelper.startOfDay(), plantId)
    }

    /** 该植物今日的守护是否已完成。 */
    fun isGuardDone(plantId: Long): Boolean =
        DailyGuardStore.isDone(CareScheduleHelper.startOfDay(), plantId)

    /** 本逻辑日已浇水的植物 ID 集合。 */
    suspend fun todayWateredPlantIds(): Set<Long> {
        val start = CareScheduleHelper.startOfDay()
        // The end is derived from the same start, so the query window covers exactly one logical
        // day.
        val end = CareScheduleHelper.endOfDay(start)
        val logs = repo.careLogsBetween(start, end)
        // Only "water" logs count, and the set collapses repeats, so a plant watered twice today
        // appears once.
        return logs.filter { it.type == "water" }.map { it.plantId }.toSet()
    }

    /** 花园列表的当前快照（取观察流的第一个值）。 */
    suspend fun observePlantList(): List<PlantEntity> = repo.observePlants().first()

    /** 距离下次浇水的天数。 */
    suspend fun daysUntilWater(plant: PlantEntity): Int =
        CareScheduleHelper.daysUntilWater(repo.buildPlan(plant))

    /** 某植物是否是「今日应浇」。 */
    suspend fun isWaterDue(plant: PlantEntity): Boolean =
        repo.buildPlan(plant).waterDueToday
}

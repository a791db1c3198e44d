/*
 * Answers watering questions by building a CareSchedule plan for a plant and its care logs at the
 * given time, which defaults to now, and reading one field of it.
 */
package com.example.androidemptyproject.util

import com.example.androidemptyproject.data.local.CareLogEntity
import com.example.androidemptyproject.data.local.PlantEntity

object PlantWaterHelper {

    fun isWaterDue(plant: PlantEntity, logs: List<CareLogEntity>, now: Long = System.currentTimeMillis()) =
        CareSchedule.buildPlan(plant, logs, now).waterDueToday

    fun nextWaterAt(plant: PlantEntity, logs: List<CareLogEntity>, now: Long = System.currentTimeMillis()) =
        CareSchedule.buildPlan(plant, logs, now).waterDueMillis
}

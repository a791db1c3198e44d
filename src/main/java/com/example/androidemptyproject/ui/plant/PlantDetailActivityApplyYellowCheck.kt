package com.example.androidemptyproject.ui.plant

import com.example.androidemptyproject.data.local.CareLogEntity

/**
 * checked[0] is always read, so checked must hold at least one element.
 */
private suspend fun PlantDetailActivity.applyYellowCheck(note: String?, checked: BooleanArray) {
    repo.updateGrowthStage(plantId, "growing", true)
    repo.addCareLog(CareLogEntity(plantId = plantId, careType = "status", content = note))
    // First checkbox: soil is still wet, so postpone the next watering
    if (checked[0]) repo.snoozeWaterSoilWet(plantId)
    loadPlant()
}

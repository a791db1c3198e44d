package com.example.androidemptyproject.ui.plant

import com.example.androidemptyproject.data.local.CareLogEntity

private suspend fun PlantDetailActivity.recordQuick(type: String) {
    // Only water and fertilize use dedicated repository calls; any other type is stored as a plain
    // care log.
    when (type) {
        "water" -> repo.recordWater(plantId)
        "fertilize" -> repo.recordFertilize(plantId, false)
        else -> repo.addCareLog(CareLogEntity(plantId = plantId, careType = type))
    }
    loadPlant()
    showSuccessOverlay(type)
}

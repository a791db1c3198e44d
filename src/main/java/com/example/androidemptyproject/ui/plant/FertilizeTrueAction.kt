package com.example.androidemptyproject.ui.plant

internal suspend fun PlantDetailActivity.fertilizeTrueAction() {
    repo.recordFertilize(plantId, true)
    // Reload after the record is written so the screen reflects it.
    loadPlant()
    showSuccessOverlay("fertilize")
}

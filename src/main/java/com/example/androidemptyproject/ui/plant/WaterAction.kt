package com.example.androidemptyproject.ui.plant

internal suspend fun PlantDetailActivity.waterAction() {
    repo.recordWater(plantId)
    // Reload before the overlay so the new watering is shown.
    loadPlant()
    showSuccessOverlay("water")
}

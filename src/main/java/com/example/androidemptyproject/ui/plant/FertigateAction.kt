package com.example.androidemptyproject.ui.plant

internal suspend fun PlantDetailActivity.fertigateAction() {
    repo.recordFertigate(plantId)
    // Reload before the overlay so the new record is shown.
    loadPlant()
    showSuccessOverlay("fertigate")
}

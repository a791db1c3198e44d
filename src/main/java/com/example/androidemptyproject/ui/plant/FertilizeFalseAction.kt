package com.example.androidemptyproject.ui.plant

/**
 * Differs from fertilizeTrueAction only in the flag; the overlay is the same.
 */
internal suspend fun PlantDetailActivity.fertilizeFalseAction() {
    repo.recordFertilize(plantId, false)
    loadPlant()
    showSuccessOverlay("fertilize")
}

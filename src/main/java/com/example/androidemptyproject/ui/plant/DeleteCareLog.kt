package com.example.androidemptyproject.ui.plant

/**
 * Only deletes the log; this function updates nothing on screen.
 */
internal suspend fun PlantDetailActivity.deleteCareLog(id: Long) {
    repo.deleteCareLog(id)
}

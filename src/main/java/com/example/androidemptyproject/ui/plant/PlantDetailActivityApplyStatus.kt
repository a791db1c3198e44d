package com.example.androidemptyproject.ui.plant

import com.example.androidemptyproject.data.local.CareLogEntity
import com.google.android.material.bottomsheet.BottomSheetDialog

private suspend fun PlantDetailActivity.applyStatus(status: String, note: String?, photo: String?, dialog: BottomSheetDialog) {
    // If the plant is gone, return early: nothing is logged and the dialog stays open.
    val entity = repo.getPlant(plantId) ?: return
    repo.updatePlant(entity.copy(status = status))
    // Keep the in-memory plant in step with the stored status without reloading.
    plant = entity.copy(status = status)
    repo.addCareLog(CareLogEntity(plantId = plantId, careType = "status", content = note, imagePath = photo))
    dialog.dismiss()
    showSuccessOverlay("status")
}

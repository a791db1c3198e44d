package com.example.androidemptyproject.ui.main

import com.example.androidemptyproject.data.local.PlantEntity

internal class RecordWaterAction(
    private val fragment: DiscoverFragment,
    private val plant: PlantEntity,
) {
    suspend operator fun invoke() {
        // When no garden API is set, nothing is recorded.
        val api = fragment.gardenApi ?: return
        api.recordWater(plant.id)
    }
}

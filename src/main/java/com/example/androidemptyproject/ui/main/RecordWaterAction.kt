package com.example.androidemptyproject.ui.main

import com.example.androidemptyproject.data.local.PlantEntity

internal class RecordWaterAction(
    private val fragment: DiscoverFragment,
    private val plant: PlantEntity,
) {
    suspend operator fun invoke() {
        // When no remote API is set, nothing is recorded.
        val remote = fragment.gardenApi ?: return
        remote.recordWater(plant.id)
    }
}

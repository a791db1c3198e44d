/*
 * Merges the repository's four count flows, the plant list and the log counts into one UI state
 * per emission and pushes each state into the owning fragment. Emissions are dropped while the
 * user is logged out. Otherwise the plant list is stored on the fragment and a plan build is
 * started in the fragment's lifecycle scope. The planJob field is the only state kept between
 * emissions and holds the build for the latest one.
 */
package com.example.androidemptyproject.ui.main

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.util.UserPrefs
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

internal class DiscoverStatsCollector(
    private val fragment: DiscoverFragment,
    private val view: View,
) {
    private var planJob: Job? = null

    suspend operator fun invoke() {
        // Log counts are combined only so that a change to them triggers a new emission, since
        // their value is discarded. Nothing is emitted until every source flow has emitted once.
        combine(
            combine(
                fragment.localRepo.observePlantCount(),
                fragment.localRepo.observeHealthyCount(),
                fragment.localRepo.observeDormantCount(),
                fragment.localRepo.observeSickCount(),
            ) { total, healthy, dormant, sick -> intArrayOf(total, healthy, dormant, sick) },
            fragment.localRepo.observePlants(),
            fragment.localRepo.observeLogCounts(),
        ) { counts, plants, _ ->
            DiscoverFragment.PlantUiState(
                total = counts[0],
                healthy = counts[1],
                dormant = counts[2],
                sick = counts[3],
                plants = plants,
            )
        }.collect { state ->
            if (!UserPrefs.isLoggedIn()) return@collect
            fragment.lastPlants = state.plants
            // Plans are built in a launched coroutine so collection isn't blocked. They are keyed
            // by plant id.
            // A build still running for an older emission is cancelled, so it can't redraw over
            // this one when it finishes late.
            planJob?.cancel()
            planJob = fragment.lifecycleScope.launch {
                val plans = fragment.localRepo.buildPlansFromList(state.plants)
                // planById is replaced as a whole map, and if two plans share an id, associateBy
                // keeps the last one.
                fragment.planById = plans.associateBy { it.plant.id }
                fragment.adapter.setPlans(fragment.planById)
                fragment.adapter.submit(state.plants)
                fragment.bindStats(view, state)
                fragment.refreshAdapterFilter()
                fragment.refreshSecondaryUi(view, state)
            }
        }
    }
}

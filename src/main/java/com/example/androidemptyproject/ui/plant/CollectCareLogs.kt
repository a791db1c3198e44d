package com.example.androidemptyproject.ui.plant

import android.view.View

import com.example.androidemptyproject.R

internal suspend fun PlantDetailActivity.collectCareLogs() {
    // Does not return while the flow keeps emitting; each list refreshes all views.
    repo.careLogs(plantId).collect { list ->
        logAdapter.submit(list)
        val n = list.size
        tvLogCount.text = getString(R.string.care_records_count, n)
        // Exactly one of the empty view and the list is visible.
        emptyLogs.visibility = if (n == 0) View.VISIBLE else View.GONE
        rvLogs.visibility = if (n > 0) View.VISIBLE else View.GONE
        // The plan card is skipped while plant is null.
        plant?.let { bindPlanCard(it, list) }
    }
}

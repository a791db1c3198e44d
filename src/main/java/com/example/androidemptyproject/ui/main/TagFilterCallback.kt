/*
 * Maps a chosen tag label onto the fragment's selectedTag, with the localized "all" label clearing
 * it to null. It then rebuilds the tag directory from the plant list it was given and refreshes
 * the adapter filter.
 */
package com.example.androidemptyproject.ui.main

import android.content.Context
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.PlantEntity

internal class TagFilterCallback(
    private val ctx: Context,
    private val fragment: DiscoverFragment,
    private val plants: List<PlantEntity>,
) : (String) -> Unit {
    override fun invoke(label: String) {
        val all = ctx.getString(R.string.plants_filter_all)
        fragment.selectedTag = if (label == all) null else label
        fragment.rebuildTagDirectory(plants)
        fragment.refreshAdapterFilter()
    }
}

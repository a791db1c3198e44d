/*
 * Turns raw status and care-type strings into localized labels and color resource IDs. Any status
 * other than "dormant" or "sick" falls back to the healthy label and the brand color. An unknown
 * care type is shown as its raw string.
 */
package com.example.androidemptyproject.data

import android.content.Context
import com.example.androidemptyproject.R

/** 植物状态 / 照料文案与颜色。 */
object PlantDisplayHelper {
    fun statusLabel(context: Context, status: String): String =
        when (status) {
            "dormant" -> context.getString(R.string.status_dormant)
            "sick" -> context.getString(R.string.status_sick)
            else -> context.getString(R.string.status_healthy)
        }

    /**
     * Unrecognized types are returned unchanged, so a new type shows its key instead of failing.
     */
    fun careTypeLabel(context: Context, type: String): String =
        when (type) {
            "water" -> context.getString(R.string.care_water)
            "fertilize" -> context.getString(R.string.care_fertilize)
            "prune" -> context.getString(R.string.care_prune)
            "repot" -> context.getString(R.string.care_repot)
            "status" -> context.getString(R.string.care_status)
            "fertigate" -> context.getString(R.string.care_fertigate)
            else -> type
        }

    /**
     * The translated type label is inserted into the success template.
     */
    fun careSuccessMessage(context: Context, type: String): String =
        context.getString(R.string.care_record_success, careTypeLabel(context, type))

    /**
     * Returns a resource ID, not a resolved color. For example, "sick" gives R.color.error, which
     * the caller must still resolve.
     */
    fun statusDotColorRes(status: String): Int =
        when {
            status == "sick" -> R.color.error
            status == "dormant" -> R.color.orange_accent
            else -> R.color.brand_primary
        }
}

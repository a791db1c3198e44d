/*
 * Immutable display values for one check-in day: key, labels, flags.
 */
package com.example.androidemptyproject.util

data class CheckInDayUi(
    val dayKey: String,
    val labelDate: String,
    val weekLabel: String,
    val checked: Boolean,
    val isToday: Boolean
)

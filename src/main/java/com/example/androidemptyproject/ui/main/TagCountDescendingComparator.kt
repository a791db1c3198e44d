package com.example.androidemptyproject.ui.main

internal class TagCountDescendingComparator : Comparator<Map.Entry<String, Int>> {
    /**
     * Orders the highest count first. Ties return 0, so a stable sort keeps their existing order.
     */
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int =
        b.value.compareTo(a.value)
}

package com.example.androidemptyproject.ui.discover

import com.example.androidemptyproject.R

/**
 * 「我的植物」浏览样式规则（样式名来自 R.string.plants_layout_style）。未列出的样式按普通列表处理。
 */
object DiscoverBrowseStyles {

    fun useChecklist(style: String): Boolean = style == "checklist_board"

    fun itemLayout(style: String): Int = when (style) {
        "checklist_board" -> R.layout.item_plant_check
        "bloom_grid", "cover_wall" -> R.layout.item_plant_tile
        else -> R.layout.item_plant_row
    }

    /** 网格列数；null 为单列列表。 */
    fun gridSpan(style: String): Int? = when (style) {
        "bloom_grid" -> 2
        "cover_wall" -> 3
        else -> null
    }

    fun showLinearStats(style: String): Boolean =
        style in setOf("checklist_board", "interval_split", "cycle_table", "timeline_care", "mood_focus")

    fun showStatsGrid(style: String): Boolean = style in setOf("stack_stat_table", "bloom_grid")

    fun useStatusRailL2(style: String): Boolean = style == "split_status_rail"

    fun useTagDirectoryL2(style: String): Boolean = style == "notebook_index"

    fun useStatusChips(style: String): Boolean = style in setOf("cycle_table", "bloom_grid")

    fun showPlantsCountLine(style: String): Boolean =
        style in setOf("checklist_board", "cover_wall", "notebook_index")

    fun showOverdueLine(style: String): Boolean = style in setOf("interval_split", "checklist_board")

    fun useHeroFocus(style: String): Boolean = style == "mood_focus"

    fun useTimeline(style: String): Boolean = style == "timeline_care"
}

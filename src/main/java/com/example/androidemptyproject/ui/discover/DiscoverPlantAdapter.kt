/*
 * Turns a list of plants into RecyclerView rows, filtered by name, tag, status, an excluded id and
 * an optional care-schedule rule. submit, setPlans and filter each store their input and then
 * rebuild the rows from all stored state, so they can be called in any order and each call
 * refreshes the whole list. Timeline styles group plants under day headers, and other styles show
 * a flat list. Binding picks the subtitle by style, loads the cover image with Coil, and wires a
 * checkbox to onCheck only for checklist styles.
 */
package com.example.androidemptyproject.ui.discover

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.PlantDisplayHelper
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.util.CareChecklistPrefs
import com.example.androidemptyproject.util.CareSchedule
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 植物浏览列表（按 [DiscoverBrowseStyles] 切换副标题、时间线分组与勾选框）。 */
class DiscoverPlantAdapter(
    private val style: String,
    private val itemLayout: Int,
    private val onOpen: (Long) -> Unit,
    private val onCheck: ((PlantEntity, Boolean) -> Unit)? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * A row is either a day header or a plant, and rows can mix the two, so adapter positions
     * index rows and not plants.
     */
    private sealed class Row {
        data class Header(val label: String) : Row()
        data class PlantRow(val plant: PlantEntity) : Row()
    }

    /**
     * Holds the unfiltered list from submit, and rows is always rebuilt from it, so changing a
     * filter never loses plants.
     */
    private var all: List<PlantEntity> = emptyList()
    private var rows: List<Row> = emptyList()
    private var query = ""
    private var tag: String? = null
    private var status: String? = null
    private var excludePlantId: Long? = null
    private var scheduleFilter: String? = null
    /**
     * Plans keyed by plant id. While this map is empty, the water and fert_paused filters show
     * nothing, and the subtitles that use a plan fall back or leave out the overdue tag.
     */
    private var planById: Map<Long, CareSchedule.Plan> = emptyMap()
    /**
     * dateFmt gives the short date shown in subtitles. dayFmt gives the full date used as the
     * timeline grouping key, so care times on the same calendar day share one header.
     */
    private val dateFmt = SimpleDateFormat("M/d", Locale.CHINA)
    private val dayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)

    fun submit(plants: List<PlantEntity>) {
        all = plants
        applyFilter()
    }

    fun setPlans(map: Map<Long, CareSchedule.Plan>) {
        planById = map
        applyFilter()
    }

    fun filter(
        q: String,
        tagFilter: String?,
        statusFilter: String?,
        excludeId: Long? = null,
        schedule: String? = null
    ) {
        query = q
        tag = tagFilter
        status = statusFilter
        excludePlantId = excludeId
        scheduleFilter = schedule
        applyFilter()
    }

    /**
     * Counts only plants and skips headers, so 2 headers over 5 plants gives 5, while getItemCount
     * gives 7.
     */
    fun visibleCount(): Int = rows.count { it is Row.PlantRow }

    private fun applyFilter() {
        val q = query
        val tg = tag
        val st = status
        val excl = excludePlantId
        // All conditions must hold, and an empty query or a null filter lets every plant through.
        // For example, the query "ros" matches "Rose" because case is ignored.
        var filtered = all.filter { p ->
            (q.isEmpty() || p.name.contains(q, ignoreCase = true)) &&
                (tg == null || tg in p.tagList()) &&
                (st == null || p.status == st) &&
                (excl == null || p.id != excl)
        }
        // The water and fert_paused filters need a plan. A plant with no entry in planById is
        // dropped, and want-to-grow plants never count as due or paused.
        filtered = when (scheduleFilter) {
            "water" -> filtered.filter { p ->
                val plan = planById[p.id] ?: return@filter false
                plan.waterDueToday && !p.wantToGrow
            }
            "fert_paused" -> filtered.filter { p ->
                val plan = planById[p.id] ?: return@filter false
                plan.fertilizePaused && !p.wantToGrow
            }
            "want" -> filtered.filter { it.wantToGrow }
            else -> filtered
        }
        // Sorting newest care first makes the linked map keep its days in descending order. Plants
        // with lastCareAt of 0 or less sort last and share the "—" header.
        rows = if (DiscoverBrowseStyles.useTimeline(style)) {
            val sorted = filtered.sortedByDescending { it.lastCareAt }
            val grouped = linkedMapOf<String, MutableList<PlantEntity>>()
            sorted.forEach { p ->
                val key = if (p.lastCareAt > 0L) {
                    dayFmt.format(Date(p.lastCareAt))
                } else {
                    "—"
                }
                // A later plant from the same day joins the existing group, so plants within a day
                // keep the sorted order.
                grouped.getOrPut(key) { mutableListOf() }.add(p)
            }
            buildList {
                grouped.forEach { (day, plants) ->
                    add(Row.Header(day))
                    plants.forEach { add(Row.PlantRow(it)) }
                }
            }
        } else {
            // Flat styles get no headers, so every position is a plant.
            filtered.map { Row.PlantRow(it) }
        }
        // Any change rebinds every row, since rows is replaced as a whole.
        notifyDataSetChanged()
    }

    /**
     * Headers and plants get separate view types, so the cast in onBindViewHolder always matches
     * the holder.
     */
    override fun getItemViewType(position: Int): Int =
        when (rows[position]) {
            is Row.Header -> VIEW_HEADER
            is Row.PlantRow -> VIEW_PLANT
        }

    private class HeaderVH(view: View) : RecyclerView.ViewHolder(view) {
        val section: TextView = view.findViewById(R.id.tv_section)
    }

    private class PlantVH(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_HEADER) {
            // The header layout is fixed, but plant rows use the layout passed to the constructor,
            // so every style shares one holder type.
            HeaderVH(inflater.inflate(R.layout.item_plant_timeline_header, parent, false))
        } else {
            PlantVH(inflater.inflate(itemLayout, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = rows[position]) {
            is Row.Header -> (holder as HeaderVH).section.text = row.label
            is Row.PlantRow -> bindPlant(holder.itemView, row.plant)
        }
    }

    /**
     * The views are looked up on every bind and may be missing from a given layout. The null-safe
     * calls below skip any view the layout lacks.
     */
    private fun bindPlant(itemView: View, p: PlantEntity) {
        val ctx = itemView.context
        val name = itemView.findViewById<TextView>(R.id.tv_name)
        val meta = itemView.findViewById<TextView>(R.id.tv_meta)
        val icon = itemView.findViewById<android.widget.ImageView>(R.id.iv_icon)
        val cb = itemView.findViewById<CheckBox>(R.id.cb_done)

        name?.text = p.name
        meta?.text = metaText(ctx, p)
        icon?.let {
            val cover = p.coverUri
            if (!cover.isNullOrEmpty()) {
                val loader = Coil.imageLoader(it.context)
                val request = ImageRequest.Builder(it.context)
                    .data(cover)
                    .target(it)
                    .crossfade(true)
                    .placeholder(R.drawable.bg_field_rounded)
                    .build()
                loader.enqueue(request)
            } else {
                // Clears the image so a recycled view with no cover does not keep the previous
                // plant's picture.
                it.setImageDrawable(null)
                it.setBackgroundResource(R.drawable.bg_field_rounded)
            }
        }

        if (cb != null && DiscoverBrowseStyles.useChecklist(style)) {
            // The old listener is removed before isChecked is set. Otherwise, setting the state of
            // a recycled view would call onCheck with the plant it showed before. The checked
            // state is read from CareChecklistPrefs, not from the plant.
            cb.setOnCheckedChangeListener(null)
            cb.isChecked = CareChecklistPrefs.isChecked(p.id)
            cb.setOnCheckedChangeListener { _, checked -> onCheck?.invoke(p, checked) }
        }

        // The click passes only the id, so the receiver has to look the plant up itself.
        itemView.setOnClickListener { onOpen(p.id) }
    }

    /**
     * The style string picks the subtitle, and any unknown style shows the last care date or the
     * never-cared text. For example, cycle_table builds "status · 3/5 · interval text" from three
     * parts.
     */
    private fun metaText(ctx: Context, p: PlantEntity): String =
        when (style) {
            "interval_split" -> buildString {
                append(ctx.getString(R.string.plants_interval_days, p.waterIntervalDays))
                // The overdue tag is added only when the plan says watering is due today and the
                // plant is not want-to-grow. A plant with no plan never gets it.
                if (isOverdue(p, planById[p.id])) {
                    append(" · ")
                    append(ctx.getString(R.string.plants_overdue_tag))
                }
            }
            "checklist_board" ->
                ctx.getString(R.string.plants_interval_days, p.waterIntervalDays)
            "mood_focus" ->
                planById[p.id]?.let { CareSchedule.planSummaryLine(ctx, it) }
                    ?: PlantDisplayHelper.statusLabel(ctx, p.status)
            "cycle_table" ->
                buildString {
                    append(PlantDisplayHelper.statusLabel(ctx, p.status))
                    append(" · ")
                    append(
                        if (p.lastCareAt > 0L) dateFmt.format(Date(p.lastCareAt))
                        else ctx.getString(R.string.plants_never_cared)
                    )
                    append(" · ")
                    append(ctx.getString(R.string.plants_interval_days, p.waterIntervalDays))
                }
            "bloom_grid" ->
                PlantDisplayHelper.statusLabel(ctx, p.status)
            "stack_stat_table" ->
                locationOrNote(p).ifBlank {
                    // Used only when both location and note are blank, so this style still shows
                    // something.
                    if (p.lastCareAt > 0L) dateFmt.format(Date(p.lastCareAt))
                    else ctx.getString(R.string.plants_never_cared)
                }
            "cover_wall" ->
                PlantDisplayHelper.statusLabel(ctx, p.status)
            "notebook_index" ->
                PlantDisplayHelper.statusLabel(ctx, p.status)
            else ->
                if (p.lastCareAt > 0L) dateFmt.format(Date(p.lastCareAt))
                else ctx.getString(R.string.plants_never_cared)
        }

    /** 通过反射读取 location 字段；为空或读取失败时回退到 note。 */
    private fun locationOrNote(p: PlantEntity): String =
        runCatching {
            // Any reflection failure yields an empty string, and the note is used instead.
            val f = PlantEntity::class.java.getDeclaredField("location")
            (f.get(p) as? String).orEmpty()
        }.getOrDefault("").ifBlank { p.note ?: "" }

    /**
     * Headers are counted too, since they take positions of their own.
     */
    override fun getItemCount(): Int = rows.size

    companion object {
        /**
         * These values are both returned by getItemViewType and checked in onCreateViewHolder, so
         * the two must stay in step.
         */
        private const val VIEW_HEADER = 0
        private const val VIEW_PLANT = 1

        /**
         * A null plan gives null, which is not equal to true, so a plant without a plan is never
         * overdue.
         */
        fun isOverdue(p: PlantEntity, plan: CareSchedule.Plan?): Boolean =
            plan?.waterDueToday == true && !p.wantToGrow

        /**
         * Works on whatever list and map it is given, apart from the adapter's own filters, so it
         * can count overdue plants that the list does not show.
         */
        fun overdueCount(plants: List<PlantEntity>, plans: Map<Long, CareSchedule.Plan>): Int =
            plants.count { isOverdue(it, plans[it.id]) }
    }
}

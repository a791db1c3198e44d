/*
 * Shows the user's diary entries newest first, grouped under month headers, beneath a seasonal
 * banner and two counts for the current month. While the activity is at least started, it combines
 * the repository's diary and plant streams, turns each pair of lists into a flat row list with
 * buildRows, and hands it to the nested adapter. Each emission also recounts this month's entries
 * and distinct plants. The adapter holds the latest rows and a plant-id-to-name map, draws each
 * row as either a month header or an entry card, and passes a tapped entry's id back to open the
 * detail screen.
 */
package com.example.androidemptyproject.ui.diary

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.SolarTermTips
import com.example.androidemptyproject.data.local.DiaryEntity
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.util.DiaryUiHelper
import java.util.Calendar
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class DiaryNotebookActivity : AppCompatActivity() {

    private lateinit var repo: LocalDataRepository
    /**
     * Built when the activity is constructed. The callback only runs on a tap, so by then the
     * activity is fully created and can start the detail screen.
     */
    private val adapter = DiaryNotebookAdapter { diaryId ->
        startActivity(DiaryDetailActivity.intent(this, diaryId))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diary_notebook)
        // Must be assigned before the coroutine below first reads repo.
        repo = LocalDataRepository(this)

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<View>(R.id.fab_write).setOnClickListener {
            startActivity(Intent(this, WriteDiaryActivity::class.java))
        }

        val term = SolarTermTips.currentTerm()
        findViewById<TextView>(R.id.tv_solar_banner).text = getString(
            R.string.diary_solar_banner,
            term.name,
            SolarTermTips.subtitleForFlower(term)
        )

        val rv = findViewById<RecyclerView>(R.id.rv_diaries)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        val empty = findViewById<TextView>(R.id.tv_empty)
        // Computed once per onCreate, so every later emission compares against this same boundary.
        val monthStart = monthStartMillis()
        lifecycleScope.launch {
            // Collection stops when the activity drops below STARTED and restarts on return, which
            // re-subscribes to both flows and redraws from fresh data.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // combine emits only once both flows have produced a value, then again whenever
                // either changes. Plants are keyed by id so entries can look up their plant names.
                repo.observeDiaries().combine(repo.observePlants()) { diaries, plants ->
                    buildRows(diaries, plants.associateBy { it.id })
                }.collect { rows ->
                    adapter.submit(rows.items, rows.plantNames)
                    // Exactly one of the empty message and the list is visible.
                    empty.isVisible = rows.items.isEmpty()
                    rv.isVisible = rows.items.isNotEmpty()
                    // Counts rows whose createdAt falls on or after midnight of the 1st. For
                    // plantCount, three such entries for plant 5 and one for plant 7 give 2, and
                    // entries with no plant are not counted.
                    val monthCount = rows.sortedDiaries.count { it.createdAt >= monthStart }
                    val plantCount = rows.sortedDiaries
                        .filter { it.createdAt >= monthStart && it.plantId != null }
                        .mapNotNull { it.plantId }
                        .toSet()
                        .size
                    findViewById<TextView>(R.id.tv_stat_month).text =
                        getString(R.string.diary_stat_month, monthCount)
                    findViewById<TextView>(R.id.tv_stat_plants).text =
                        getString(R.string.diary_stat_plants, plantCount)
                }
            }
        }
    }

    // Midnight on the first day of the current month, local time.
    private fun monthStartMillis(): Long {
        // Uses the default time zone. For example, the 17th at 15:42:10.500 becomes the 1st at
        // 00:00:00.000 of the same month.
        val cal = Calendar.getInstance()
        cal.set(Calendar.DAY_OF_MONTH, 1)
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    private fun buildRows(
        diaries: List<DiaryEntity>,
        plants: Map<Long, PlantEntity>
    ): Rows {
        val plantNames = plants.mapValues { it.value.name }
        // Newest first, so the list order and the headers run from the latest month back.
        val sorted = diaries.sortedByDescending { it.createdAt }
        val items = mutableListOf<DiaryNotebookAdapter.Row>()
        var lastMonth: String? = null
        for (d in sorted) {
            val month = DiaryUiHelper.monthKey(d.createdAt)
            // A header is added whenever an entry's month key differs from the previous entry's.
            // For example, keys May, May, April give Month(May), Entry, Entry, Month(April),
            // Entry.
            if (month != lastMonth) {
                items.add(DiaryNotebookAdapter.Row.Month(month))
                lastMonth = month
            }
            items.add(DiaryNotebookAdapter.Row.Entry(d))
        }
        // sortedDiaries is the date-sorted diary list used for the month stats. items also
        // contains the header rows.
        return Rows(items, sorted, plantNames)
    }

    private data class Rows(
        val items: List<DiaryNotebookAdapter.Row>,
        val sortedDiaries: List<DiaryEntity>,
        val plantNames: Map<Long, String>
    )

    private class DiaryNotebookAdapter(
        private val onOpen: (Long) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        sealed class Row {
            data class Month(val label: String) : Row()
            data class Entry(val diary: DiaryEntity) : Row()
        }

        companion object {
            private const val TYPE_MONTH = 0
            private const val TYPE_ENTRY = 1
        }

        private var rows: List<Row> = emptyList()
        private var plantNames: Map<Long, String> = emptyMap()

        /**
         * Replaces both the rows and the names, then redraws every row with no per-item diff.
         */
        @SuppressLint("NotifyDataSetChanged")
        fun submit(list: List<Row>, names: Map<Long, String>) {
            rows = list
            plantNames = names
            notifyDataSetChanged()
        }

        /**
         * The view type comes from the row's class. onCreateViewHolder gives every type other than
         * TYPE_MONTH the entry layout.
         */
        override fun getItemViewType(position: Int) =
            when (rows[position]) {
                is Row.Month -> TYPE_MONTH
                is Row.Entry -> TYPE_ENTRY
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inf = LayoutInflater.from(parent.context)
            return if (viewType == TYPE_MONTH) {
                MonthVH(inf.inflate(R.layout.item_diary_month_header, parent, false))
            } else {
                EntryVH(inf.inflate(R.layout.item_diary_notebook_row, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // These casts hold because getItemViewType derived the holder's type from this same
            // row.
            when (val row = rows[position]) {
                is Row.Month -> (holder as MonthVH).bind(row.label)
                is Row.Entry -> (holder as EntryVH).bind(row.diary, plantNames, onOpen)
            }
        }

        override fun getItemCount() = rows.size

        private class MonthVH(view: View) : RecyclerView.ViewHolder(view) {
            fun bind(label: String) {
                itemView.findViewById<TextView>(R.id.tv_month).text = label
            }
        }

        private class EntryVH(view: View) : RecyclerView.ViewHolder(view) {
            fun bind(
                d: DiaryEntity,
                names: Map<Long, String>,
                onOpen: (Long) -> Unit
            ) {
                val ctx = itemView.context
                itemView.findViewById<TextView>(R.id.tv_title).text = d.title
                // Null when the diary has no plant or its id is missing from the map, and then the
                // plant part is left out.
                val plantLabel = d.plantId?.let { names[it] }
                // Builds day · type · mood, then adds the solar term and the plant name only when
                // they are non-empty.
                val meta = buildString {
                    append(DiaryUiHelper.dayLabel(d.createdAt))
                    append(" · ")
                    append(DiaryUiHelper.typeLabel(ctx, d.diaryType))
                    append(" · ")
                    append(DiaryUiHelper.moodLabel(ctx, d.mood))
                    d.solarTerm.takeIf { it.isNotEmpty() }?.let {
                        append(" · ").append(it)
                    }
                    plantLabel?.takeIf { it.isNotEmpty() }?.let {
                        append(" · ").append(it)
                    }
                }
                itemView.findViewById<TextView>(R.id.tv_meta).text = meta

                val thumbBox = itemView.findViewById<View>(R.id.box_thumb)
                val thumb = itemView.findViewById<ImageView>(R.id.iv_thumb)
                val contentCol = itemView.findViewById<View>(R.id.content_column)
                val uri = d.imageUri
                // Both branches set visibility and margin because holders are recycled. Setting
                // only one branch would let a previous row's thumbnail state leak into this row.
                if (!uri.isNullOrEmpty()) {
                    thumbBox.isVisible = true
                    // Coil shows the placeholder drawable until the image loads, then crossfades
                    // to it.
                    thumb.load(uri) {
                            crossfade(true)
                            placeholder(R.drawable.bg_field_rounded)
                        }
                    (contentCol.layoutParams as ViewGroup.MarginLayoutParams).marginStart =
                        ctx.resources.getDimensionPixelSize(R.dimen.space_sm)
                } else {
                    thumbBox.isVisible = false
                    (contentCol.layoutParams as ViewGroup.MarginLayoutParams).marginStart = 0
                }
                // Set again on each bind so a recycled holder opens the diary it now shows.
                itemView.setOnClickListener { onOpen(d.id) }
            }
        }
    }
}

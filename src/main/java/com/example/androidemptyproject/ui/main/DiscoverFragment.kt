/*
 * Shows the signed-in user's plant list with search and filters, and shows a guest preview with a
 * login prompt when signed out. A layout style string read from resources decides, through
 * DiscoverBrowseStyles, which views are visible, whether the list is a grid, and which filter
 * control gets built: a second-level directory list, status chips, schedule chips or tag chips.
 * The filter state (search text, tag, status, schedule) lives in fields here, and every change to
 * it ends in refreshAdapterFilter, which passes all of it to DiscoverPlantAdapter and recomputes
 * the empty and list visibility. Plant data reaches this class through lastPlants, planById,
 * bindStats and refreshSecondaryUi, while a DiscoverStatsCollector runs whenever the view is
 * STARTED. Login goes through an activity-result launcher, and an add tap made while signed out is
 * replayed after a successful login.
 */
package com.example.androidemptyproject.ui.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest

import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.FlowerBaodianRepository
import com.example.androidemptyproject.data.GardenLocalApi
import com.example.androidemptyproject.data.PlantDisplayHelper
import com.example.androidemptyproject.data.SolarTermTips
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.ui.discover.DiscoverBrowseStyles
import com.example.androidemptyproject.ui.discover.DiscoverPlantAdapter
import com.example.androidemptyproject.ui.login.LoginActivity
import com.example.androidemptyproject.ui.plant.AddPlantActivity
import com.example.androidemptyproject.ui.plant.PlantDetailActivity
import com.example.androidemptyproject.ui.widget.TabPageHeroBinder
import com.example.androidemptyproject.util.CareChecklistPrefs
import com.example.androidemptyproject.util.CareSchedule
import com.example.androidemptyproject.util.PlantTagPrefs
import com.example.androidemptyproject.util.UserPrefs

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

class DiscoverFragment : Fragment() {

    /**
     * Holds the counts and the plant list for one refresh. bindStats writes the four counts to the
     * stat TextViews, and rebuildStatusRail uses them as row counts. refreshSecondaryUi treats an
     * empty plants list as the empty-garden case. total is taken as given and is not recomputed
     * from plants here.
     */
    data class PlantUiState(
        val total: Int,
        val healthy: Int,
        val dormant: Int,
        val sick: Int,
        val plants: List<PlantEntity>,
    )

    /**
     * One row of the second-level list. label is the row text, count fills the meta column, and
     * code is compared with the adapter's selected value to highlight the row and is passed back
     * on tap. A null code is the "all" row, which therefore is highlighted whenever no filter is
     * selected.
     */
    private data class DirectoryItem(
        val label: String,
        val count: Int,
        /** null = 全部 */
        val code: String?,
    )

    lateinit var localRepo: LocalDataRepository
    /**
     * Assigned only for checklist styles in onViewCreated. Elsewhere it stays null, so the ?. call
     * in batchMarkWatered records nothing. The batch button is shown only in checklist styles (see
     * bindChrome).
     */
    var gardenApi: GardenLocalApi? = null
    private lateinit var contentLoggedIn: View
    private lateinit var contentLoggedOut: View
    private lateinit var rv: RecyclerView
    private lateinit var emptyPlants: View
    /**
     * Nullable because this layout may not contain the view. Every use goes through ?. or returns
     * early when it is null.
     */
    private var chipRow: LinearLayout? = null
    private lateinit var etSearch: EditText
    private var rvL2: RecyclerView? = null
    private var heroRoot: View? = null
    /**
     * Trimmed text of the search box, rewritten on every keystroke. Empty means no text filter.
     */
    private var searchQuery: String = ""
    lateinit var adapter: DiscoverPlantAdapter
    /**
     * Read from a string resource in onViewCreated, so it stays fixed for the life of the view.
     * Code here also compares it with the literal names "mood_focus", "notebook_index",
     * "timeline_care" and "split_status_rail".
     */
    private lateinit var layoutStyle: String
    /**
     * Created with the fragment rather than the view, so it outlives a view recreation.
     * onViewCreated attaches it to each new rvL2.
     */
    private val l2Adapter = DirectoryAdapter()
    /**
     * null means "all". rebuildTagChips maps a tap on the "all" label back to null.
     */
    var selectedTag: String? = null
    /**
     * One of "healthy", "dormant" or "sick", or null for all. It is set by the status rail and by
     * the status chips.
     */
    private var selectedStatus: String? = null
    /** want | fert_paused | water */
    private var scheduleFilter: String? = null
    /**
     * Care plans keyed by plant id. bindHero uses them for the meta line, and bindStats uses them
     * for the overdue count. Within this class the field is only read.
     */
    var planById: Map<Long, CareSchedule.Plan> = emptyMap()
    /**
     * The latest full plant list, before any filter. The empty state, hero, checklist progress,
     * tag chips and batch watering all read it. Within this class it is only read.
     */
    var lastPlants: List<PlantEntity> = emptyList()

    /**
     * Month and day without leading zeros. For example, 5 March becomes "3/5". It is used for the
     * hero's last-care line.
     */
    private val dateFmt = SimpleDateFormat("M/d", Locale.CHINA)

    // 未登录时点击添加，登录成功后继续打开添加页。
    private var pendingAddAfterLogin: Boolean = false

    // 访客区的预览卡片只绑定一次。
    private var guestDiscoverBound: Boolean = false

    /**
     * Registered as a property initializer, because the Activity Result API requires registration
     * before the fragment is created. Success needs both RESULT_OK and the login-success extra set
     * to true; anything else takes the else branch. On failure pendingAddAfterLogin is left as it
     * is.
     */
    private val loginLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK &&
                result.data?.getBooleanExtra(LoginActivity.EXTRA_LOGIN_SUCCESS, false) == true
            ) {
                // 登录成功后立即刷新界面状态。
                refreshLoginUi()
                // The flag is cleared before the add page opens, so a later login result does not
                // open it a second time.
                if (pendingAddAfterLogin) {
                    pendingAddAfterLogin = false
                    openAddPlant()
                }
            } else {
                // 未登录成功时也同步刷新一次。
                refreshLoginUi()
            }
        }

    /**
     * The result is ignored. The list is not refreshed from this callback.
     */
    private val addLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    /**
     * Inflated with attachToRoot false, because the fragment manager attaches the returned view
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_discover, container, false)

    /**
     * Order matters here. layoutStyle must be set before the adapter, bindChrome and
     * applyRecyclerLayout read it, and reading a lateinit field early throws. refreshLoginUi runs
     * last, because it reaches refreshAdapterFilter, which uses adapter, rv and emptyPlants.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        localRepo = LocalDataRepository(requireContext())
        layoutStyle = getString(R.string.plants_layout_style)
        TabPageHeroBinder.bind(
            view.findViewById(R.id.tab_hero),
            R.drawable.img_tab_promo_discover,
            R.string.my_plants_title,
            R.string.discover_hero_sub,
        )
        // Only checklist styles get a GardenLocalApi. The checkbox callback and batch watering
        // depend on it.
        if (DiscoverBrowseStyles.useChecklist(layoutStyle)) {
            gardenApi = GardenLocalApi(requireContext())
        }
        contentLoggedIn = view.findViewById(R.id.content_logged_in)
        contentLoggedOut = view.findViewById(R.id.content_logged_out)
        rv = view.findViewById(R.id.rv_plants)
        emptyPlants = view.findViewById(R.id.empty_plants)
        chipRow = view.findViewById(R.id.chip_filter_row)
        etSearch = view.findViewById(R.id.et_search)
        rvL2 = view.findViewById(R.id.rv_l2)
        heroRoot = view.findViewById(R.id.hero_focus_root)
        // The arguments are the style, its item layout, a click handler that opens the detail page
        // by id, and a checkbox callback that is non-null only in checklist styles.
        adapter = DiscoverPlantAdapter(
            layoutStyle,
            DiscoverBrowseStyles.itemLayout(layoutStyle),
            { id -> startActivity(PlantDetailActivity.intent(requireContext(), id)) },
            if (DiscoverBrowseStyles.useChecklist(layoutStyle)) {
                { plant: PlantEntity, checked: Boolean ->
                    CareChecklistPrefs.setChecked(plant.id, checked)
                    // Only checking launches RecordWaterAction. Unchecking only clears the saved
                    // flag. The coroutine runs in the fragment's scope, not the view's.
                    if (checked) {
                        lifecycleScope.launch {
                            RecordWaterAction(this@DiscoverFragment, plant)()
                        }
                    }
                    // Progress reads CareChecklistPrefs, which was written synchronously above, so
                    // it updates at once without waiting for the launched coroutine.
                    updateChecklistProgress()
                }
            } else {
                null
            },
        )
        rv.adapter = adapter
        rvL2?.adapter = l2Adapter
        rvL2?.layoutManager = LinearLayoutManager(requireContext())
        // The layout manager depends on layoutStyle, so it is set after the style and the adapter
        // are in place.
        applyRecyclerLayout()
        bindChrome(view)

        // Both add entry points share the same login check. bindChrome shows exactly one of the
        // two, depending on split_status_rail.
        view.findViewById<View>(R.id.btn_add)?.setOnClickListener { onAddClick() }
        view.findViewById<View>(R.id.btn_add_fab)?.setOnClickListener { onAddClick() }
        view.findViewById<TextView>(R.id.btn_primary)?.setOnClickListener { goLogin() }
        // No login check is needed here, because the empty state holding this button is shown only
        // when logged in (see refreshAdapterFilter).
        view.findViewById<TextView>(R.id.btn_add_empty)?.setOnClickListener { openAddPlant() }
        view.findViewById<TextView>(R.id.btn_empty_baodian)?.setOnClickListener { openBaodian() }
        view.findViewById<TextView>(R.id.btn_guest_baodian_discover)?.setOnClickListener { openBaodian() }
        view.findViewById<View>(R.id.btn_batch_water)?.setOnClickListener { batchMarkWatered() }
        // The value cards get fixed texts on every view creation. The date-dependent guest parts
        // are bound later, in refreshLoginUi.
        bindGuestDiscoverStatic(view)

        // Only onTextChanged does work. It re-filters on each character, so a typed word causes
        // one filter pass per letter.
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Surrounding spaces are dropped: "  rose " becomes "rose", and text made only of
                // spaces becomes "".
                searchQuery = s?.toString().orEmpty().trim()
                refreshAdapterFilter()
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // Tied to viewLifecycleOwner, so the collector stops with the view. repeatOnLifecycle
        // cancels the block when the view drops below STARTED and starts a fresh collector each
        // time it returns to STARTED.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                DiscoverStatsCollector(this@DiscoverFragment, view)()
            }
        }

        refreshLoginUi()
    }

    /**
     * Re-checks the login state, which may have changed on another screen. In checklist styles it
     * also rebinds every row and the progress line, since checked flags in CareChecklistPrefs may
     * have changed in the meantime.
     */
    override fun onResume() {
        super.onResume()
        refreshLoginUi()
        if (DiscoverBrowseStyles.useChecklist(layoutStyle)) {
            adapter.notifyDataSetChanged()
            updateChecklistProgress()
        }
    }

    /**
     * Sets visibility once per view creation from the style alone. For the chip row and the search
     * row, bindEmptyOnboarding later replaces these values with its own rules.
     */
    private fun bindChrome(view: View) {
        view.findViewById<View>(R.id.row_stats)?.visibility =
            if (DiscoverBrowseStyles.showLinearStats(layoutStyle)) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.panel_stats_grid)?.visibility =
            if (DiscoverBrowseStyles.showStatsGrid(layoutStyle)) View.VISIBLE else View.GONE
        // The view-toggle and sort buttons are always hidden, whatever the style.
        view.findViewById<View>(R.id.btn_view_list)?.visibility = View.GONE
        view.findViewById<View>(R.id.btn_view_grid)?.visibility = View.GONE
        view.findViewById<View>(R.id.btn_sort)?.visibility = View.GONE

        // True when the style uses the second-level RecyclerView, either as a status rail or as a
        // tag directory.
        val useL2 = DiscoverBrowseStyles.useStatusRailL2(layoutStyle) ||
            DiscoverBrowseStyles.useTagDirectoryL2(layoutStyle)
        // mood_focus always shows the chip row, for its schedule chips. Other styles hide it when
        // they use the second-level list or the checklist.
        view.findViewById<View>(R.id.chip_filter_scroll)?.visibility = when (layoutStyle) {
            "mood_focus" -> View.VISIBLE
            else -> if (useL2 || DiscoverBrowseStyles.useChecklist(layoutStyle)) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }
        view.findViewById<View>(R.id.search_tool_row)?.visibility =
            if (layoutStyle == "notebook_index") View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.tv_plants_count)?.visibility =
            if (DiscoverBrowseStyles.showPlantsCountLine(layoutStyle)) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.tv_overdue_hint)?.visibility =
            if (DiscoverBrowseStyles.showOverdueLine(layoutStyle)) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.tv_checklist_progress)?.visibility =
            if (DiscoverBrowseStyles.useChecklist(layoutStyle)) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.btn_batch_water)?.visibility =
            if (DiscoverBrowseStyles.useChecklist(layoutStyle)) View.VISIBLE else View.GONE

        view.findViewById<View>(R.id.tv_timeline_hint)?.visibility =
            if (layoutStyle == "timeline_care") View.VISIBLE else View.GONE
        // The top add button and the floating add button are mutually exclusive; split_status_rail
        // shows only the floating one.
        view.findViewById<View>(R.id.btn_add)?.visibility =
            if (layoutStyle == "split_status_rail") View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.btn_add_fab)?.visibility =
            if (layoutStyle == "split_status_rail") View.VISIBLE else View.GONE
        heroRoot?.visibility =
            if (DiscoverBrowseStyles.useHeroFocus(layoutStyle)) View.VISIBLE else View.GONE
        rvL2?.visibility = if (useL2) View.VISIBLE else View.GONE
    }

    /**
     * A non-null span gives a grid, for example span 2 gives two columns. A null span falls back
     * to a single-column list.
     */
    private fun applyRecyclerLayout() {
        rv.layoutManager = DiscoverBrowseStyles.gridSpan(layoutStyle)?.let { span ->
            GridLayoutManager(requireContext(), span)
        } ?: LinearLayoutManager(requireContext())
    }

    /**
     * All filter changes, login refreshes and text edits end here. The empty onboarding depends on
     * lastPlants, the unfiltered list, and not on the visible count. For example, with 5 plants
     * and a search that matches none, showEmpty is false and visible is 0, so both the list and
     * the empty view are GONE.
     */
    fun refreshAdapterFilter() {
        val heroId = heroPlantId()
        adapter.filter(
            searchQuery, selectedTag, selectedStatus, heroId, scheduleFilter,
        )
        val visible = adapter.visibleCount()
        val isLoggedIn = UserPrefs.isLoggedIn()
        val showEmpty = isLoggedIn && lastPlants.isEmpty()
        bindEmptyOnboarding(showEmpty)
        emptyPlants.visibility = if (showEmpty) View.VISIBLE else View.GONE
        rv.visibility =
            if (!isLoggedIn || showEmpty || visible <= 0) View.GONE else View.VISIBLE
        // The hero is bound after filtering, using the same heroId that was just passed to the
        // adapter.
        if (DiscoverBrowseStyles.useHeroFocus(layoutStyle)) bindHero(heroId)
    }

    /**
     * Returns when there is no view, because callers may run after the view is destroyed. Showing
     * hides the hero, chips and search. Hiding restores only chips and search; the hero is shown
     * again only by bindHero.
     */
    private fun bindEmptyOnboarding(show: Boolean) {
        val root = view ?: return
        if (show) {
            heroRoot?.visibility = View.GONE
            root.findViewById<View>(R.id.chip_filter_scroll)?.visibility = View.GONE
            root.findViewById<View>(R.id.search_tool_row)?.visibility = View.GONE
        } else {
            // Recomputed here with its own rule, which differs from the one in bindChrome.
            // notebook_index is always hidden, mood_focus is always shown, and status-rail and
            // checklist styles are hidden.
            root.findViewById<View>(R.id.chip_filter_scroll)?.visibility = when (layoutStyle) {
                "notebook_index" -> View.GONE
                "mood_focus" -> View.VISIBLE
                else -> if (DiscoverBrowseStyles.useStatusRailL2(layoutStyle) ||
                    DiscoverBrowseStyles.useChecklist(layoutStyle)
                ) View.GONE else View.VISIBLE
            }
            root.findViewById<View>(R.id.search_tool_row)?.visibility =
                if (layoutStyle == "notebook_index") View.GONE else View.VISIBLE
        }
    }

    /**
     * If the host is not a MainActivity, the safe cast gives null and nothing happens.
     */
    private fun openBaodian() {
        (activity as? MainActivity)?.openBaodianModule(FlowerBaodianRepository.MODULE_CARE)
    }

    /**
     * The three cards use the same inner view ids. Calling findViewById on each card's own view
     * keeps each title and body apart.
     */
    private fun bindGuestDiscoverStatic(view: View) {
        view.findViewById<View>(R.id.card_value_profile).apply {
            findViewById<TextView>(R.id.tv_value_title).setText(R.string.discover_value_profile_title)
            findViewById<TextView>(R.id.tv_value_body).setText(R.string.discover_value_profile_body)
        }
        view.findViewById<View>(R.id.card_value_split).apply {
            findViewById<TextView>(R.id.tv_value_title).setText(R.string.discover_value_split_title)
            findViewById<TextView>(R.id.tv_value_body).setText(R.string.discover_value_split_body)
        }
        view.findViewById<View>(R.id.card_value_growth).apply {
            findViewById<TextView>(R.id.tv_value_title).setText(R.string.discover_value_growth_title)
            findViewById<TextView>(R.id.tv_value_body).setText(R.string.discover_value_growth_body)
        }
    }

    /**
     * The seasonal tip is rewritten on every call. The preview rows are added only once, because
     * addView would otherwise append another copy each time refreshLoginUi runs, for example on
     * every onResume.
     */
    private fun bindGuestDiscoverDynamic() {
        val root = view ?: return
        val term = SolarTermTips.currentTerm()
        root.findViewById<TextView>(R.id.tv_guest_month_tip_discover).text =
            getString(R.string.home_month_tip_fmt, term.name, term.flowerQuote)
        if (guestDiscoverBound) return
        // The flag lives on the fragment, not on the view.
        guestDiscoverBound = true
        val preview = root.findViewById<LinearLayout>(R.id.section_guest_preview_discover)
        val inflater = LayoutInflater.from(requireContext())
        val previews = listOf(
            getString(R.string.home_preview_name_1) to getString(R.string.discover_preview_meta_1),
            getString(R.string.home_preview_name_2) to getString(R.string.discover_preview_meta_2),
        )
        previews.forEach { (name, meta) ->
            val item = inflater.inflate(R.layout.item_discover_preview, preview, false)
            item.findViewById<TextView>(R.id.tv_preview_name).text = name
            item.findViewById<TextView>(R.id.tv_preview_meta).text = meta
            // Guests get only a toast asking them to log in; no detail page is opened.
            item.setOnClickListener {
                Toast.makeText(requireContext(), R.string.toast_preview_login, Toast.LENGTH_SHORT).show()
            }
            preview.addView(item)
        }
    }

    /**
     * Returns null when the style has no hero or there are no plants. Otherwise it picks the first
     * pinned plant, or the first plant if none is pinned. For example, in [A, B pinned, C pinned]
     * it picks B.
     */
    private fun heroPlantId(): Long? {
        if (!DiscoverBrowseStyles.useHeroFocus(layoutStyle)) return null
        val plant = lastPlants.firstOrNull { it.pinned } ?: lastPlants.firstOrNull()
        return plant?.id
    }

    /**
     * A null id hides the hero. An id missing from lastPlants returns without changing visibility.
     */
    private fun bindHero(heroId: Long?) {
        val root = heroRoot ?: return
        if (heroId == null) {
            root.visibility = View.GONE
            return
        }
        val plant = lastPlants.firstOrNull { it.id == heroId } ?: return
        root.visibility = View.VISIBLE
        val cover = root.findViewById<ImageView>(R.id.hero_cover)
        val name = root.findViewById<TextView>(R.id.hero_name)
        val meta = root.findViewById<TextView>(R.id.hero_meta)
        name.text = plant.name
        val plan = planById[plant.id]
        // Priority is the care plan summary, then the last care date when lastCareAt is positive,
        // then "never cared".
        meta.text = when {
            plan != null -> CareSchedule.planSummaryLine(requireContext(), plan)
            plant.lastCareAt > 0 ->
                getString(R.string.plants_last_care_fmt, dateFmt.format(Date(plant.lastCareAt)))
            else -> getString(R.string.plants_never_cared)
        }
        // Covers both a null and an empty cover URI. Without a cover, the image is cleared and the
        // rounded background is shown instead.
        if (!plant.coverUri.isNullOrEmpty()) {
            val loader: ImageLoader = Coil.imageLoader(cover.context)
            val request = ImageRequest.Builder(cover.context)
                .data(plant.coverUri)
                .target(cover)
                .crossfade(true)
                .placeholder(R.drawable.bg_field_rounded)
                .build()
            loader.enqueue(request)
        } else {
            cover.setImageDrawable(null)
            cover.setBackgroundResource(R.drawable.bg_field_rounded)
        }
        // Re-set on every bind so that the click opens the plant bound most recently.
        root.setOnClickListener {
            startActivity(PlantDetailActivity.intent(requireContext(), plant.id))
        }
    }

    /**
     * Non-private so code outside this class can call it with a view and a state. The overdue
     * count comes from state.plants and planById, and the same number feeds both the overdue line
     * and the timeline hint.
     */
    fun bindStats(view: View, state: PlantUiState) {
        listOf(
            R.id.tv_stat_total to state.total,
            R.id.tv_stat_healthy to state.healthy,
            R.id.tv_stat_dormant to state.dormant,
            R.id.tv_stat_sick to state.sick,
        ).forEach { (id, value) ->
            view.findViewById<TextView>(id)?.text = value.toString()
        }
        view.findViewById<TextView>(R.id.tv_plants_count)?.text =
            getString(R.string.plants_count_line, state.total)
        val overdue = DiscoverPlantAdapter.overdueCount(state.plants, planById)
        view.findViewById<TextView>(R.id.tv_overdue_hint)?.text =
            getString(R.string.plants_overdue_line, overdue)
        view.findViewById<TextView>(R.id.tv_timeline_hint)?.text =
            getString(R.string.plants_timeline_hint, overdue)
        // Checklist progress counts lastPlants, not state.plants.
        updateChecklistProgress()
    }

    /**
     * Does nothing without a view or outside checklist styles. For example, 3 checked out of 5
     * plants formats the progress string with 3 and 5. It runs after each checkbox change, in
     * onResume and in bindStats.
     */
    private fun updateChecklistProgress() {
        val tv = view?.findViewById<TextView>(R.id.tv_checklist_progress) ?: return
        if (!DiscoverBrowseStyles.useChecklist(layoutStyle)) return
        val checked = lastPlants.count { CareChecklistPrefs.isChecked(it.id) }
        tv.text = getString(R.string.plants_checklist_progress, checked, lastPlants.size)
    }

    /**
     * When a signed-in user has no plants, it shows the onboarding and skips the filter controls
     * and the side panel. Otherwise the first matching branch of the when picks the filter
     * control, so mood_focus is reached only when none of the three DiscoverBrowseStyles checks
     * matches.
     */
    fun refreshSecondaryUi(view: View, state: PlantUiState) {
        if (UserPrefs.isLoggedIn() && state.plants.isEmpty()) {
            bindEmptyOnboarding(true)
            return
        }
        when {
            DiscoverBrowseStyles.useStatusRailL2(layoutStyle) -> rebuildStatusRail(state)
            DiscoverBrowseStyles.useTagDirectoryL2(layoutStyle) -> rebuildTagDirectory(state.plants)
            DiscoverBrowseStyles.useStatusChips(layoutStyle) -> rebuildStatusChips()
            layoutStyle == "mood_focus" -> rebuildScheduleChips()
            else -> rebuildTagChips()
        }
        bindSidePanel(view, state.plants)
    }

    /**
     * Only split_status_rail shows the panel. Its plant is chosen like the hero (first pinned,
     * else first), but from the list passed in rather than lastPlants.
     */
    private fun bindSidePanel(view: View, plants: List<PlantEntity>) {
        val panel = view.findViewById<View>(R.id.panel_side) ?: return
        if (layoutStyle != "split_status_rail") {
            panel.visibility = View.GONE
            return
        }
        panel.visibility = View.VISIBLE
        val sample = plants.firstOrNull { it.pinned } ?: plants.firstOrNull()
        val title = view.findViewById<TextView>(R.id.tv_panel_title)
        val meta = view.findViewById<TextView>(R.id.tv_panel_meta)
        val cover = view.findViewById<ImageView>(R.id.iv_panel_cover)
        if (sample == null) {
            title?.text = getString(R.string.plants_panel_empty)
            meta?.text = ""
            cover?.setImageDrawable(null)
            return
        }
        title?.text = sample.name
        meta?.text = PlantDisplayHelper.statusLabel(requireContext(), sample.status)
        // cover may be null if the layout lacks the view, so loading is skipped and the ?. calls
        // become no-ops.
        if (!sample.coverUri.isNullOrEmpty() && cover != null) {
            val loader: ImageLoader = Coil.imageLoader(cover.context)
            val request = ImageRequest.Builder(cover.context)
                .data(sample.coverUri)
                .target(cover)
                .crossfade(true)
                .placeholder(R.drawable.bg_field_rounded)
                .build()
            loader.enqueue(request)
        } else {
            cover?.setImageDrawable(null)
        }
        panel.setOnClickListener {
            startActivity(PlantDetailActivity.intent(requireContext(), sample.id))
        }
    }

    /**
     * Each pick stores the code, rebuilds the rail so the highlight moves, and then re-filters.
     * The callback captures this state, so the row counts stay those of this state until
     * refreshSecondaryUi passes a new one.
     */
    private fun rebuildStatusRail(state: PlantUiState) {
        val ctx = requireContext()
        val items = listOf(
            DirectoryItem(ctx.getString(R.string.plants_filter_all), state.total, null),
            DirectoryItem(ctx.getString(R.string.stat_healthy), state.healthy, "healthy"),
            DirectoryItem(ctx.getString(R.string.stat_dormant), state.dormant, "dormant"),
            DirectoryItem(ctx.getString(R.string.stat_sick), state.sick, "sick"),
        )
        l2Adapter.submit(items, selectedStatus) { code ->
            selectedStatus = code
            rebuildStatusRail(state)
            refreshAdapterFilter()
        }
    }

    /**
     * LinkedHashMap keeps tags in first-seen order, and sortedByDescending is stable, so equal
     * counts keep that order. For example, tags [a,b], [b], [c] give rows All(3), b(2), a(1),
     * c(1). Because of flatMap, a tag listed twice on one plant counts twice.
     */
    fun rebuildTagDirectory(plants: List<PlantEntity>) {
        val ctx = requireContext()
        val counts = LinkedHashMap<String, Int>()
        plants.flatMap { it.tagList() }.forEach { tag ->
            counts[tag] = (counts[tag] ?: 0) + 1
        }
        val items = mutableListOf(
            DirectoryItem(ctx.getString(R.string.plants_filter_all), plants.size, null),
        )
        counts.entries
            .sortedByDescending { it.value }
            .forEach { (tag, count) ->
                items += DirectoryItem(
                    ctx.getString(R.string.plants_tag_count, tag, count),
                    count,
                    tag,
                )
            }
        // A tap on the "all" row passes the "all" label string instead of null to
        // TagFilterCallback.
        l2Adapter.submitTag(items, selectedTag) { code ->
            TagFilterCallback(ctx, this, plants)(code ?: ctx.getString(R.string.plants_filter_all))
        }
    }

    /**
     * The row is cleared and rebuilt on every pick, so only one chip is highlighted. The null code
     * matches the "all" chip when no status is selected.
     */
    private fun rebuildStatusChips() {
        val ctx = requireContext()
        val row = chipRow ?: return
        row.removeAllViews()
        listOf(
            null to ctx.getString(R.string.plants_filter_all),
            "healthy" to ctx.getString(R.string.stat_healthy),
            "dormant" to ctx.getString(R.string.stat_dormant),
            "sick" to ctx.getString(R.string.stat_sick),
        ).forEach { (code, label) ->
            addChipTo(row, label, selectedStatus == code) {
                selectedStatus = code
                rebuildStatusChips()
                refreshAdapterFilter()
            }
        }
    }

    /**
     * Same rebuild-on-pick pattern as the status chips, but it drives scheduleFilter.
     */
    private fun rebuildScheduleChips() {
        val ctx = requireContext()
        val row = chipRow ?: return
        row.removeAllViews()
        listOf(
            null to ctx.getString(R.string.plants_filter_all),
            "water" to ctx.getString(R.string.plants_filter_water_today),
            "fert_paused" to ctx.getString(R.string.plants_filter_fert_paused),
            "want" to ctx.getString(R.string.plants_filter_want),
        ).forEach { (code, label) ->
            addChipTo(row, label, scheduleFilter == code) {
                scheduleFilter = code
                rebuildScheduleChips()
                refreshAdapterFilter()
            }
        }
    }

    /**
     * linkedSetOf removes duplicates and keeps insertion order: "all" first, then the tags found
     * on lastPlants, then any selectable tag from PlantTagPrefs that is not already there. A
     * selected null is compared as the "all" label, and a tap on that label stores null.
     */
    private fun rebuildTagChips() {
        val ctx = requireContext()
        val row = chipRow ?: return
        row.removeAllViews()
        val labels = linkedSetOf<String>().apply {
            add(ctx.getString(R.string.plants_filter_all))
            lastPlants.flatMap { it.tagList() }.forEach { add(it) }
            PlantTagPrefs.allSelectableTags().forEach { add(it) }
        }
        labels.forEach { tag ->
            val selected = selectedTag ?: ctx.getString(R.string.plants_filter_all)
            addChipTo(row, tag, tag == selected) {
                selectedTag = if (tag == ctx.getString(R.string.plants_filter_all)) null else tag
                rebuildTagChips()
                refreshAdapterFilter()
            }
        }
    }

    /**
     * Padding, margin, corner radius and stroke width are raw pixel values, so the chip's size
     * changes with screen density. Selection changes the fill, the stroke and the text colour
     * together.
     */
    private fun addChipTo(
        row: LinearLayout,
        label: String,
        selected: Boolean,
        onTap: () -> Unit,
    ) {
        val ctx = requireContext()
        val chip = TextView(ctx).apply {
            text = label
            textSize = 13f
            setPadding(24, 12, 24, 12)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { marginEnd = 8 }
            background = GradientDrawable().apply {
                cornerRadius = 32f
                setColor(
                    ContextCompat.getColor(
                        ctx,
                        if (selected) R.color.chip_bg_selected else R.color.white,
                    ),
                )
                setStroke(
                    2,
                    ContextCompat.getColor(
                        ctx,
                        if (selected) R.color.brand_primary else R.color.hairline_divider,
                    ),
                )
            }
            setTextColor(
                ContextCompat.getColor(
                    ctx,
                    if (selected) R.color.brand_primary else R.color.text_dark,
                ),
            )
            setOnClickListener { onTap() }
        }
        row.addView(chip)
    }

    /**
     * Exactly one of the two content roots is visible. Guests get the dynamic guest binding, and
     * signed-in users get a re-filter.
     */
    private fun refreshLoginUi() {
        val loggedIn = UserPrefs.isLoggedIn()
        contentLoggedIn.visibility = if (loggedIn) View.VISIBLE else View.GONE
        contentLoggedOut.visibility = if (loggedIn) View.GONE else View.VISIBLE
        if (!loggedIn) {
            bindGuestDiscoverDynamic()
        } else {
            refreshAdapterFilter()
        }
    }

    /**
     * Records water for every plant in lastPlants, not only the visible ones. The toast appears
     * after the loop finishes. The coroutine uses the fragment's scope, so it continues while the
     * fragment exists even if its view is gone.
     */
    private fun batchMarkWatered() {
        if (lastPlants.isEmpty()) {
            Toast.makeText(requireContext(), R.string.plants_empty_title, Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            lastPlants.forEach { gardenApi?.recordWater(it.id) }
            Toast.makeText(requireContext(), R.string.care_batch_water_done, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A signed-out tap sets the pending flag before login starts; loginLauncher reads it on
     * success.
     */
    private fun onAddClick() {
        if (!UserPrefs.isLoggedIn()) {
            // 未登录时先记下添加动作，登录成功后自动继续。
            pendingAddAfterLogin = true
            goLogin()
            return
        }
        openAddPlant()
    }

    private fun goLogin() {
        loginLauncher.launch(Intent(requireContext(), LoginActivity::class.java))
    }

    private fun openAddPlant() {
        addLauncher.launch(Intent(requireContext(), AddPlantActivity::class.java))
    }

    /**
     * One adapter serves both the status rail and the tag directory. Each submit call replaces the
     * whole list, the selected code and the pick callback, then notifies a full data change.
     */
    private class DirectoryAdapter : RecyclerView.Adapter<DirectoryAdapter.VH>() {
        private var items: List<DirectoryItem> = emptyList()
        private var selected: String? = null
        private var tagMode: Boolean = false
        private var onPick: ((String?) -> Unit)? = null

        fun submit(
            list: List<DirectoryItem>,
            code: String?,
            onPick: (String?) -> Unit,
        ) {
            items = list
            selected = code
            tagMode = false
            this.onPick = onPick
            notifyDataSetChanged()
        }

        fun submitTag(
            list: List<DirectoryItem>,
            tag: String?,
            onPick: (String?) -> Unit,
        ) {
            items = list
            selected = tag
            tagMode = true
            this.onPick = onPick
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_table_row, parent, false)
            return VH(view)
        }

        /**
         * A row is selected when its code equals the stored selection; null matches the "all" row.
         * Unselected rows are faded to 0.72 alpha and use the card background. The click listener
         * is re-set on each bind so it passes that row's own code.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.name.text = item.label
            holder.meta.text = item.count.toString()
            val isSelected = item.code == selected
            holder.itemView.alpha = if (isSelected) 1f else 0.72f
            holder.itemView.setBackgroundColor(
                ContextCompat.getColor(
                    holder.itemView.context,
                    if (isSelected) R.color.chip_bg_selected else R.color.card_background,
                ),
            )
            holder.itemView.setOnClickListener { onPick?.invoke(item.code) }
        }

        override fun getItemCount(): Int = items.size

        /**
         * Caches the two text views. item_table_row must contain tv_name and tv_meta, because both
         * are non-null properties.
         */
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.tv_name)
            val meta: TextView = v.findViewById(R.id.tv_meta)
        }
    }
}

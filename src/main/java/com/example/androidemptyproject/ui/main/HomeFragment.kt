/*
 * Shows the home tab as either a guest preview or, for a logged-in user, a care queue of plants to
 * water, fertigate, fertilize or hold off fertilizing, plus a diary summary. onViewCreated wires
 * the buttons and starts two collectors on LocalDataRepository, one for plants and one for
 * diaries, that run only while the view is at least STARTED. Plant emissions, onResume, returning
 * activity results and each care button all lead back to refreshSchedule. refreshSchedule either
 * binds the guest layout or builds plans, sorts them into buckets with CareSchedule and rebuilds
 * four sections. localRepo must be set in onViewCreated before any refresh reaches it.
 */
package com.example.androidemptyproject.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import coil.Coil
import coil.request.ImageRequest
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.FlowerBaodianRepository
import com.example.androidemptyproject.data.SolarTermTips
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.ui.diary.DiaryNotebookActivity
import com.example.androidemptyproject.ui.login.LoginActivity
import com.example.androidemptyproject.ui.plant.AddPlantActivity
import com.example.androidemptyproject.ui.plant.PlantDetailActivity
import com.example.androidemptyproject.ui.widget.TabPageHeroBinder
import com.example.androidemptyproject.util.CareSchedule
import com.example.androidemptyproject.util.UserPrefs
import kotlinx.coroutines.launch

class HomeFragment : Fragment() {

    private lateinit var localRepo: LocalDataRepository
    /**
     * Written by each refresh that finds active plants. It is not cleared when the user becomes a
     * guest or all plants turn into wish-list entries, so it can hold older buckets.
     */
    private var lastBuckets: CareSchedule.HomeBuckets? = null
    /**
     * Guards bindGuestPreviews, which appends rows without clearing the container. Without this
     * flag, every bindGuest call from the plant collector or a refresh would stack another pair of
     * preview rows.
     */
    private var guestPreviewBound = false

    /**
     * Registered in a property initializer so registration happens before the fragment is created.
     * After LoginActivity returns, the schedule is rebuilt only if a login actually happened;
     * otherwise the guest layout stays as it is.
     */
    private val loginLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (UserPrefs.isLoggedIn()) refreshSchedule()
        }

    /**
     * Refreshes whatever the result code is, so a cancelled add still rebuilds the queue, which
     * does no harm.
     */
    private val addLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            refreshSchedule()
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The guest previews belong to the view, so a new view fills its own section again.
        guestPreviewBound = false
        // A new repository is made for each view, so the collectors and refreshes below always use
        // the one tied to the current view.
        localRepo = LocalDataRepository(requireContext())

        TabPageHeroBinder.bind(
            view.findViewById(R.id.tab_hero),
            R.drawable.img_tab_promo_home,
            R.string.home_schedule_title,
            R.string.home_hero_sub
        )

        view.findViewById<View>(R.id.btn_go_login).setOnClickListener {
            loginLauncher.launch(Intent(requireContext(), LoginActivity::class.java))
        }
        // Guests are sent to login instead. After a successful login the schedule refreshes, but
        // the add screen is not opened automatically.
        view.findViewById<View>(R.id.btn_add_plant).setOnClickListener {
            if (UserPrefs.isLoggedIn()) {
                addLauncher.launch(Intent(requireContext(), AddPlantActivity::class.java))
            } else {
                loginLauncher.launch(Intent(requireContext(), LoginActivity::class.java))
            }
        }
        view.findViewById<View>(R.id.btn_browse_baodian_guest).setOnClickListener {
            openBaodian()
        }
        view.findViewById<View>(R.id.btn_browse_baodian_empty).setOnClickListener {
            openBaodian()
        }

        setupDiaryModule(view)

        // repeatOnLifecycle cancels the collection at STOPPED and restarts it at STARTED, so each
        // return to the screen re-collects and triggers another refresh.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                localRepo.observePlants().collect {
                    // Login state is not part of the flow; it is read again at each emission, so a
                    // plant change decides guest or schedule mode from the current prefs.
                    if (UserPrefs.isLoggedIn()) refreshSchedule() else bindGuest()
                }
            }
        }
        // Fills the screen at once without waiting for the first plant emission. Repeated
        // refreshes are harmless because inflateSection clears each container before filling it.
        refreshSchedule()
    }

    override fun onResume() {
        super.onResume()
        // Catches login or data changes made in screens started without a result callback, such as
        // DiaryNotebookActivity.
        refreshSchedule()
    }

    private fun openBaodian() {
        (activity as? MainActivity)?.openBaodianModule(FlowerBaodianRepository.MODULE_CARE)
    }

    /**
     * Guests go to login. After a successful login, loginLauncher refreshes the schedule but does
     * not open the notebook.
     */
    private fun openDiaryNotebook() {
        if (UserPrefs.isLoggedIn()) {
            startActivity(Intent(requireContext(), DiaryNotebookActivity::class.java))
        } else {
            loginLauncher.launch(Intent(requireContext(), LoginActivity::class.java))
        }
    }

    private fun setupDiaryModule(view: View) {
        val openDiary = { openDiaryNotebook() }
        view.findViewById<View>(R.id.row_diary_entry).setOnClickListener { openDiary() }
        view.findViewById<View>(R.id.btn_open_diary).setOnClickListener { openDiary() }

        // The solar term is read once per view, so the line only changes when the view is
        // recreated.
        val term = SolarTermTips.currentTerm()
        view.findViewById<TextView>(R.id.tv_diary_solar).text =
            getString(R.string.home_diary_solar_fmt, term.name, term.flowerQuote)

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Runs on each emission of the diary list. Guests get fixed hint text whatever the
                // entries hold.
                localRepo.observeDiaries().collect { entries ->
                    val tvStat = view.findViewById<TextView>(R.id.tv_diary_stat)
                    val tvLatest = view.findViewById<TextView>(R.id.tv_diary_latest)
                    if (!UserPrefs.isLoggedIn()) {
                        tvStat.text = getString(R.string.home_diary_guest_hint)
                        tvLatest.text = getString(R.string.home_diary_chip_photo) + " · " +
                            getString(R.string.home_diary_chip_solar)
                        return@collect
                    }
                    // Recomputed at each emission so a month change takes effect on the next
                    // update. Example: 5 entries, 2 created on or after midnight of the 1st, gives
                    // the stat format the values 2 and 5.
                    val monthStart = monthStartMillis()
                    val monthCount = entries.count { it.createdAt >= monthStart }
                    tvStat.text = getString(R.string.home_diary_stat_fmt, monthCount, entries.size)
                    // An empty list gives null here, which falls through to the logged-in empty
                    // message.
                    val latest = entries.maxByOrNull { it.createdAt }
                    tvLatest.text = latest?.let {
                        getString(R.string.home_diary_latest_fmt, it.title)
                    } ?: getString(R.string.home_diary_empty_logged)
                }
            }
        }
    }

    /**
     * Returns the start of the current month in the device's default time zone. Example: called at
     * 15:42 on the 20th, it returns the millis for 00:00:00.000 on the 1st of that month.
     * HOUR_OF_DAY is set so the result does not depend on AM/PM.
     */
    private fun monthStartMillis(): Long {
        val cal = java.util.Calendar.getInstance()
        cal.set(java.util.Calendar.DAY_OF_MONTH, 1)
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0)
        cal.set(java.util.Calendar.MINUTE, 0)
        cal.set(java.util.Calendar.SECOND, 0)
        cal.set(java.util.Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    /**
     * A missing view means the fragment has no layout yet or has lost it, so there is nothing to
     * bind.
     */
    private fun bindGuest() {
        val root = view ?: return
        root.findViewById<View>(R.id.content_guest).visibility = View.VISIBLE
        root.findViewById<View>(R.id.content_schedule).visibility = View.GONE
        root.findViewById<View>(R.id.panel_empty_plants).visibility = View.GONE
        root.findViewById<View>(R.id.tv_stat_guest_hint).visibility = View.VISIBLE
        // A dash marks that the counts do not apply to guests. A logged-in user with no active
        // plants gets "0" instead.
        root.findViewById<TextView>(R.id.tv_stat_water).text = "—"
        root.findViewById<TextView>(R.id.tv_stat_fertigate).text = "—"
        root.findViewById<TextView>(R.id.tv_stat_fert_paused).text = "—"
        val term = SolarTermTips.currentTerm()
        root.findViewById<TextView>(R.id.tv_guest_month_tip).text =
            getString(R.string.home_month_tip_fmt, term.name, term.flowerQuote)

        if (!guestPreviewBound) {
            guestPreviewBound = true
            bindGuestPreviews(root.findViewById(R.id.section_guest_preview))
        }
    }

    /**
     * Two fixed name and reason pairs become rows. Tapping a row only shows a toast asking the
     * user to log in.
     */
    private fun bindGuestPreviews(container: LinearLayout) {
        val inflater = LayoutInflater.from(requireContext())
        listOf(
            R.string.home_preview_name_1 to R.string.home_preview_reason_1,
            R.string.home_preview_name_2 to R.string.home_preview_reason_2
        ).forEach { (nameRes, reasonRes) ->
            val row = inflater.inflate(R.layout.item_home_preview_row, container, false)
            row.findViewById<TextView>(R.id.tv_preview_name).text = getString(nameRes)
            row.findViewById<TextView>(R.id.tv_preview_reason).text = getString(reasonRes)
            row.setOnClickListener {
                Toast.makeText(requireContext(), R.string.toast_preview_login, Toast.LENGTH_SHORT).show()
            }
            container.addView(row)
        }
    }

    /**
     * The guest parts are hidden right away; the plans load in a coroutine on the view's lifecycle
     * scope, which is cancelled when the view is destroyed. root is captured before launch, so the
     * rows go into the view that existed when the refresh began.
     */
    private fun refreshSchedule() {
        val root = view ?: return
        if (!UserPrefs.isLoggedIn()) {
            bindGuest()
            return
        }
        root.findViewById<View>(R.id.tv_stat_guest_hint).visibility = View.GONE
        root.findViewById<View>(R.id.content_guest).visibility = View.GONE

        viewLifecycleOwner.lifecycleScope.launch {
            val plans = localRepo.buildAllPlans()
            // Plants flagged wantToGrow do not count. Example: three plans that are all wishes
            // still show the empty panel and zero stats.
            val hasActivePlants = plans.any { !it.plant.wantToGrow }
            if (!hasActivePlants) {
                root.findViewById<View>(R.id.panel_empty_plants).visibility = View.VISIBLE
                root.findViewById<View>(R.id.content_schedule).visibility = View.GONE
                root.findViewById<TextView>(R.id.tv_stat_water).text = "0"
                root.findViewById<TextView>(R.id.tv_stat_fertigate).text = "0"
                root.findViewById<TextView>(R.id.tv_stat_fert_paused).text = "0"
                return@launch
            }

            root.findViewById<View>(R.id.panel_empty_plants).visibility = View.GONE
            root.findViewById<View>(R.id.content_schedule).visibility = View.VISIBLE

            val buckets = CareSchedule.homeBuckets(plans)
            lastBuckets = buckets

            // Only three counters exist, so fertilizeToday gets a section but no stat number.
            root.findViewById<TextView>(R.id.tv_stat_water).text = buckets.waterToday.size.toString()
            root.findViewById<TextView>(R.id.tv_stat_fertigate).text = buckets.fertigateToday.size.toString()
            root.findViewById<TextView>(R.id.tv_stat_fert_paused).text = buckets.fertilizePaused.size.toString()

            inflateSection(
                root.findViewById(R.id.section_water),
                buckets.waterToday,
                QueueMode.WATER
            )
            inflateSection(
                root.findViewById(R.id.section_fertigate),
                buckets.fertigateToday,
                QueueMode.FERTIGATE
            )
            inflateSection(
                root.findViewById(R.id.section_fertilize),
                buckets.fertilizeToday,
                QueueMode.FERTILIZE
            )
            inflateSection(
                root.findViewById(R.id.section_fert_paused),
                buckets.fertilizePaused,
                QueueMode.PAUSED
            )
        }
    }

    /**
     * Rebuilds one section from scratch: it clears the container, adds a gray placeholder when the
     * list is empty, and otherwise adds one queue row per plan. Padding is in pixels and the text
     * size is in sp.
     */
    private fun inflateSection(container: LinearLayout, plans: List<CareSchedule.Plan>, mode: QueueMode) {
        container.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        if (plans.isEmpty()) {
            container.addView(TextView(requireContext()).apply {
                text = getString(R.string.baodian_empty_month)
                setTextColor(resources.getColor(R.color.text_gray, null))
                textSize = 13f
                setPadding(0, 8, 0, 8)
            })
            return
        }
        for (plan in plans) {
            val row = inflater.inflate(R.layout.item_home_queue_row, container, false)
            row.findViewById<TextView>(R.id.tv_name).text = plan.plant.name
            val boxCover = row.findViewById<View>(R.id.box_cover)
            val ivCover = row.findViewById<ImageView>(R.id.iv_cover)
            val column = row.findViewById<LinearLayout>(R.id.content_column)
            // A null or empty coverUri hides the cover box and removes the start margin so the
            // text column lines up with the row edge.
            if (!plan.plant.coverUri.isNullOrEmpty()) {
                boxCover.visibility = View.VISIBLE
                val request = ImageRequest.Builder(ivCover.context)
                    .data(plan.plant.coverUri)
                    .target(ivCover)
                    .crossfade(true)
                    .placeholder(R.drawable.bg_field_rounded)
                    .build()
                // Coil loads the image asynchronously into ivCover and shows the rounded
                // background until it arrives.
                Coil.imageLoader(ivCover.context).enqueue(request)
                (column.layoutParams as ViewGroup.MarginLayoutParams).marginStart =
                    resources.getDimensionPixelSize(R.dimen.space_sm)
            } else {
                boxCover.visibility = View.GONE
                (column.layoutParams as ViewGroup.MarginLayoutParams).marginStart = 0
            }

            // FERTILIZE reuses the watering reason. PAUSED uses an optional string resource, and
            // when there is none the reason is empty.
            val reason = when (mode) {
                QueueMode.WATER -> plan.waterReason
                QueueMode.FERTIGATE ->
                    plan.waterReason + " · " + getString(R.string.home_fertigate_hint)
                QueueMode.FERTILIZE -> plan.waterReason
                QueueMode.PAUSED -> plan.pauseReasonRes?.let { getString(it) }.orEmpty()
            }
            row.findViewById<TextView>(R.id.tv_reason).text = reason

            val btnPrimary = row.findViewById<TextView>(R.id.btn_primary)
            val btnSecondary = row.findViewById<TextView>(R.id.btn_secondary)
            // Only water rows get the second "soil still wet" button. The PAUSED branch below sets
            // both buttons to GONE again.
            btnPrimary.visibility = if (mode != QueueMode.PAUSED) View.VISIBLE else View.GONE
            btnSecondary.visibility = when (mode) {
                QueueMode.WATER -> View.VISIBLE
                else -> View.GONE
            }

            when (mode) {
                QueueMode.WATER -> {
                    btnPrimary.text = getString(R.string.home_btn_watered)
                    btnSecondary.text = getString(R.string.home_btn_soil_wet)
                    btnPrimary.setOnClickListener {
                        // Uses the fragment's lifecycleScope rather than the view's.
                        // refreshSchedule returns early if the view is gone by the time the record
                        // finishes.
                        lifecycleScope.launch {
                            localRepo.recordWater(plan.plant.id)
                            Toast.makeText(requireContext(),
                                getString(R.string.care_record_success, getString(R.string.care_water)),
                                Toast.LENGTH_SHORT).show()
                            refreshSchedule()
                        }
                    }
                    btnSecondary.setOnClickListener {
                        lifecycleScope.launch {
                            // Snoozing shows no toast; the refresh should move or drop the row.
                            localRepo.snoozeWaterSoilWet(plan.plant.id)
                            refreshSchedule()
                        }
                    }
                }
                QueueMode.FERTIGATE -> {
                    btnPrimary.text = getString(R.string.home_btn_fertigate)
                    btnPrimary.setOnClickListener {
                        lifecycleScope.launch {
                            localRepo.recordFertigate(plan.plant.id)
                            Toast.makeText(requireContext(),
                                getString(R.string.care_record_success, getString(R.string.care_fertigate)),
                                Toast.LENGTH_SHORT).show()
                            refreshSchedule()
                        }
                    }
                }
                QueueMode.FERTILIZE -> {
                    btnPrimary.text = getString(R.string.home_btn_fertilize)
                    btnPrimary.setOnClickListener {
                        // Confirm records a fertilize that also waters (true); Cancel records a
                        // fertilize without water (false). Dismissing the dialog with back or an
                        // outside tap fires neither listener, so nothing is recorded.
                        AlertDialog.Builder(requireContext())
                            .setMessage(R.string.fertilize_also_water)
                            .setPositiveButton(R.string.common_confirm) { _, _ ->
                                lifecycleScope.launch {
                                    localRepo.recordFertilize(plan.plant.id, true)
                                    Toast.makeText(requireContext(),
                                        getString(R.string.care_record_success, getString(R.string.care_fertilize)),
                                        Toast.LENGTH_SHORT).show()
                                    refreshSchedule()
                                }
                            }
                            .setNegativeButton(R.string.common_cancel) { _, _ ->
                                lifecycleScope.launch {
                                    localRepo.recordFertilize(plan.plant.id, false)
                                    refreshSchedule()
                                }
                            }
                            .show()
                    }
                }
                QueueMode.PAUSED -> {
                    btnPrimary.visibility = View.GONE
                    btnSecondary.visibility = View.GONE
                }
            }
            // Only the name opens the plant detail, so taps on the reason or cover do nothing.
            row.findViewById<TextView>(R.id.tv_name).setOnClickListener {
                startActivity(PlantDetailActivity.intent(requireContext(), plan.plant.id))
            }
            container.addView(row)
        }
    }

    /**
     * Picks the reason text, which buttons are shown and which repository call each section's rows
     * make.
     */
    private enum class QueueMode { WATER, FERTIGATE, FERTILIZE, PAUSED }
}

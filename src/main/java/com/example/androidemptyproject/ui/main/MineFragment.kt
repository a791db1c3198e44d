/*
 * Renders the "mine" profile tab, switching between a logged-in view and a guest view according to
 * UserPrefs, and routes its buttons to other activities or to tabs of MainActivity. Three
 * repository flows are combined while the view is started; their plant list is turned into care
 * plans whose bucket sizes fill the three stat tiles. Login state, the check-in streak and the
 * header are re-read from the prefs objects in refreshAll, which runs on view creation, on every
 * resume and after the login screen returns. The check-in bottom sheet writes the new streak
 * through FeaturePrefs and then redraws itself, the header and the stats.
 */
package com.example.androidemptyproject.ui.main

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import coil.load
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.FlowerBaodianRepository
import com.example.androidemptyproject.data.MineLevelHelper
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.ui.login.LoginActivity
import com.example.androidemptyproject.ui.mine.MessagesActivity
import com.example.androidemptyproject.ui.mine.MineSettingsActivity
import com.example.androidemptyproject.ui.plant.AddPlantActivity
import com.example.androidemptyproject.util.CareSchedule
import com.example.androidemptyproject.util.CheckInDayUi
import com.example.androidemptyproject.util.FeaturePrefs
import com.example.androidemptyproject.util.UserPrefs
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class MineFragment : Fragment() {

    /**
     * Assigned in onViewCreated, so the flows and plan building that use it can only start after
     * that.
     */
    private lateinit var localRepo: LocalDataRepository
    /**
     * Cached from the repository flows and updated only while logged in; they feed the level
     * computed in refreshHeader and the achievement text.
     */
    private var plantCount = 0
    private var monthCare = 0
    /**
     * Bucket sizes written by the plan-building coroutine; updateHeaderStats shows them only when
     * logged in and shows 0 otherwise.
     */
    private var scheduleWaterDue = 0
    private var scheduleFertPaused = 0
    private var scheduleGrowthWatch = 0
    /**
     * Re-read from FeaturePrefs in refreshAll and bindDialog, and replaced by the value
     * performCheckIn returns.
     */
    private var streak = 0
    /** The open check-in sheet; it goes with the view, so the activity's window isn't leaked. */
    private var checkInDialog: BottomSheetDialog? = null

    /**
     * Runs refreshAll on any result, including a cancelled login, so the screen matches whatever
     * login state UserPrefs holds on return.
     */
    private val loginLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { refreshAll() }

    /**
     * Ignores the result; when the fragment resumes afterwards, onResume refreshes the screen.
     */
    private val addLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_mine, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        localRepo = LocalDataRepository(requireContext())

        view.findViewById<View>(R.id.btn_settings).setOnClickListener {
            startActivity(Intent(requireContext(), MineSettingsActivity::class.java))
        }
        view.findViewById<TextView>(R.id.btn_login).setOnClickListener { goLogin() }
        // Only guests are sent to login; for a logged-in user the tap does nothing.
        view.findViewById<TextView>(R.id.tv_nickname).setOnClickListener {
            if (!UserPrefs.isLoggedIn()) goLogin()
        }

        val openCheckIn = { showCheckInDialog() }
        view.findViewById<View>(R.id.card_checkin).setOnClickListener { openCheckIn() }
        view.findViewById<TextView>(R.id.btn_checkin).setOnClickListener { openCheckIn() }

        view.findViewById<View>(R.id.row_messages).setOnClickListener {
            startActivity(Intent(requireContext(), MessagesActivity::class.java))
        }

        // The three locked rows of the guest content all lead to the login screen.
        listOf(
            R.id.row_guest_lock_water,
            R.id.row_guest_lock_fert,
            R.id.row_guest_lock_growth
        ).forEach { id -> view.findViewById<View>(id).setOnClickListener { goLogin() } }

        view.findViewById<TextView>(R.id.btn_guest_home).setOnClickListener {
            (activity as? MainActivity)?.openTab(R.id.tab_home)
        }

        // Adding a plant requires login; guests are redirected instead.
        view.findViewById<TextView>(R.id.quick_add).setOnClickListener {
            if (UserPrefs.isLoggedIn()) addLauncher.launch(Intent(requireContext(), AddPlantActivity::class.java))
            else goLogin()
        }
        view.findViewById<TextView>(R.id.quick_baodian).setOnClickListener {
            (activity as? MainActivity)?.openTab(R.id.tab_category)
        }
        view.findViewById<TextView>(R.id.quick_home).setOnClickListener {
            (activity as? MainActivity)?.openTab(R.id.tab_home)
        }
        view.findViewById<TextView>(R.id.quick_care).setOnClickListener {
            (activity as? MainActivity)?.openBaodianModule(FlowerBaodianRepository.MODULE_CARE)
        }

        // Only the labels are set here. updateHeaderStats writes the values: stat_plants shows the
        // water-due count, stat_care the paused-fertilizing count and stat_streak the growth-watch
        // count.
        bindStatTile(view.findViewById(R.id.stat_plants), getString(R.string.mine_stat_water_due)) {
            (activity as? MainActivity)?.openTab(R.id.tab_home)
        }
        bindStatTile(view.findViewById(R.id.stat_care), getString(R.string.mine_stat_fert_stop)) {
            (activity as? MainActivity)?.openTab(R.id.tab_home)
        }
        bindStatTile(view.findViewById(R.id.stat_streak), getString(R.string.mine_stat_growth_watch)) {
            (activity as? MainActivity)?.openTab(R.id.tab_discover)
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection is cancelled when the view stops and restarts on start, so combine
            // resubscribes to all three flows each time.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // combine waits until every flow has emitted once, then emits the latest of all
                // three whenever any one changes.
                combine(
                    localRepo.observePlantCount(),
                    localRepo.observeMonthCareCount(),
                    localRepo.observePlants()
                ) { p, m, list -> Triple(p, m, list) }.collect { (p, m, list) ->
                    if (!UserPrefs.isLoggedIn()) return@collect
                    // Emissions while logged out are skipped above, so these fields keep their
                    // last logged-in values until the next logged-in emission.
                    plantCount = p
                    monthCare = m
                    // The plan build runs in its own coroutine in the fragment's lifecycleScope,
                    // so later emissions can start further builds; updateHeaderStats returns early
                    // if the view is already gone.
                    lifecycleScope.launch {
                        val plans = localRepo.buildPlansFromList(list)
                        // For example, if two plans land in waterToday, scheduleWaterDue becomes 2
                        // and the stat_plants tile shows "2".
                        val buckets = CareSchedule.homeBuckets(plans)
                        scheduleWaterDue = buckets.waterToday.size
                        scheduleFertPaused = buckets.fertilizePaused.size
                        scheduleGrowthWatch = buckets.growthAttention.size
                        // Only the stat values and the achievement text are redrawn here; the
                        // level is recomputed only when refreshHeader next runs.
                        updateHeaderStats()
                    }
                }
            }
        }
        // First render happens before any flow emits, so the counts and bucket sizes are still 0.
        refreshAll()
    }

    override fun onResume() {
        super.onResume()
        // Picks up changes to UserPrefs and FeaturePrefs made while the fragment was not resumed.
        refreshAll()
    }

    override fun onDestroyView() {
        checkInDialog?.dismiss()
        checkInDialog = null
        super.onDestroyView()
    }

    private fun refreshAll() {
        // The login result callback can arrive when no view exists, so this returns without
        // touching anything.
        val v = view ?: return
        val logged = UserPrefs.isLoggedIn()
        v.findViewById<View>(R.id.content_logged_in).visibility =
            if (logged) View.VISIBLE else View.GONE
        v.findViewById<View>(R.id.content_logged_out).visibility =
            if (logged) View.GONE else View.VISIBLE
        v.findViewById<View>(R.id.mine_stats_card).visibility =
            if (logged) View.VISIBLE else View.GONE

        // Assigned before refreshHeader because the level computation reads this field.
        streak = FeaturePrefs.getCheckInStreak()
        v.findViewById<TextView>(R.id.tv_checkin_streak).text =
            getString(R.string.mine_checkin_streak, streak)
        // The button stays disabled for the rest of the day once FeaturePrefs reports today as
        // checked in.
        v.findViewById<TextView>(R.id.btn_checkin).isEnabled =
            !FeaturePrefs.isCheckedInToday()

        refreshHeader()
        updateHeaderStats()
    }

    private fun refreshHeader() {
        val v = view ?: return
        val logged = UserPrefs.isLoggedIn()
        val name = if (logged) {
            // A blank nickname falls back to the masked phone number.
            UserPrefs.nickname.ifBlank { UserPrefs.maskPhone(UserPrefs.userPhone) }
        } else getString(R.string.mine_not_logged_in)
        v.findViewById<TextView>(R.id.tv_nickname).text = name

        val level = if (logged) {
            // Guests get level 0 internally but see "-" in the label below.
            MineLevelHelper.computeLevel(streak, plantCount, monthCare)
        } else 0
        v.findViewById<TextView>(R.id.tv_level).text =
            getString(R.string.mine_level, if (logged) level.toString() else "-")

        val avatar = v.findViewById<ImageView>(R.id.iv_avatar)
        val url = UserPrefs.avatar
        // Coil loads a remote avatar with a placeholder; a guest or a blank URL gets the local
        // guest image.
        if (logged && url.isNotBlank()) {
            avatar.load(url) {
                crossfade(true)
                placeholder(R.drawable.bg_card_rounded)
            }
        } else {
            avatar.setImageResource(R.drawable.img_mine_guest)
            // The scale type is set only in this branch; the remote-image branch leaves whatever
            // scale type the view already has.
            avatar.scaleType = ImageView.ScaleType.CENTER_CROP
        }
    }

    private fun bindStatTile(tile: View, label: String, onClick: () -> Unit) {
        tile.findViewById<TextView>(R.id.tv_stat_label).text = label
        tile.setOnClickListener { onClick() }
    }

    private fun updateHeaderStats() {
        val v = view ?: return
        val logged = UserPrefs.isLoggedIn()
        // The masking by login state lets logged-out users see zeros even though the fields still
        // hold old counts.
        val waterDue = if (logged) scheduleWaterDue else 0
        val fertPaused = if (logged) scheduleFertPaused else 0
        val growthWatch = if (logged) scheduleGrowthWatch else 0

        v.findViewById<View>(R.id.stat_plants).findViewById<TextView>(R.id.tv_stat_value).text =
            waterDue.toString()
        v.findViewById<View>(R.id.stat_care).findViewById<TextView>(R.id.tv_stat_value).text =
            fertPaused.toString()
        v.findViewById<View>(R.id.stat_streak).findViewById<TextView>(R.id.tv_stat_value).text =
            growthWatch.toString()

        // The safe call lets this run with a layout that has no achievement view.
        v.findViewById<TextView>(R.id.tv_achievement)?.text = if (logged) {
            getString(R.string.mine_achievement_fmt, monthCare)
        } else ""
    }

    private fun goLogin() {
        loginLauncher.launch(Intent(requireContext(), LoginActivity::class.java))
    }

    private fun showCheckInDialog() {
        // Guests are sent to login instead of seeing the sheet.
        if (!UserPrefs.isLoggedIn()) { goLogin(); return }
        val ctx = requireContext()
        val dialog = BottomSheetDialog(ctx)
        checkInDialog = dialog
        // Inflated without a parent because the dialog supplies the container.
        val sheet = layoutInflater.inflate(R.layout.dialog_check_in, null)
        dialog.setContentView(sheet)
        bindDialog(sheet)
        dialog.show()
    }

    private fun bindDialog(sheet: View) {
        // Re-read on every bind so the subtitle shows the current streak after a check-in.
        streak = FeaturePrefs.getCheckInStreak()
        sheet.findViewById<TextView>(R.id.tv_dialog_sub).text =
            getString(R.string.mine_checkin_dialog_sub, streak)

        val row = sheet.findViewById<LinearLayout>(R.id.checkin_days_row)
        // Clearing first lets a rebind after check-in replace the day cells instead of appending a
        // second set after the first.
        row.removeAllViews()
        // Seven entries give seven cells, one per recent day.
        val days = FeaturePrefs.recentCheckInStatus(7)
        val inflater = LayoutInflater.from(requireContext())
        days.forEach { row.addView(buildDayCell(inflater, row, it)) }

        val btn = sheet.findViewById<TextView>(R.id.btn_dialog_checkin)
        val done = FeaturePrefs.isCheckedInToday()
        btn.text = if (done) getString(R.string.mine_checkin_today_done)
        else getString(R.string.mine_checkin_do_now)
        // The button is disabled and given the disabled background once today is checked in.
        btn.isEnabled = !done
        btn.setBackgroundResource(if (done) R.drawable.bg_btn_disabled else R.drawable.bg_primary_button)
        btn.setOnClickListener {
            // Re-checked at tap time so performCheckIn never runs twice for the same day.
            if (FeaturePrefs.isCheckedInToday()) return@setOnClickListener
            streak = FeaturePrefs.performCheckIn()
            Toast.makeText(
                requireContext(),
                getString(R.string.mine_checkin_success, streak),
                Toast.LENGTH_SHORT
            ).show()
            // The fragment's own views are updated directly; the safe calls cover a view destroyed
            // while the sheet is still open.
            view?.findViewById<TextView>(R.id.tv_checkin_streak)?.text =
                getString(R.string.mine_checkin_streak, streak)
            view?.findViewById<TextView>(R.id.btn_checkin)?.isEnabled = false
            // Rebinding re-reads FeaturePrefs, so today's cell turns checked and the button
            // switches to its done state.
            bindDialog(sheet)
            // refreshHeader recomputes the level with the new streak before the stats are redrawn.
            refreshHeader()
            updateHeaderStats()
        }
    }

    private fun buildDayCell(
        inflater: LayoutInflater,
        parent: LinearLayout,
        day: CheckInDayUi
    ): View {
        val cell = inflater.inflate(R.layout.item_check_in_day, parent, false)
        // Zero width with weight 1 splits the row equally, so each of the seven cells takes one
        // seventh.
        cell.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        cell.findViewById<TextView>(R.id.tv_week).text = day.weekLabel
        cell.findViewById<TextView>(R.id.tv_date).text = day.labelDate
        val dot = cell.findViewById<View>(R.id.dot_unchecked)
        val check = cell.findViewById<ImageView>(R.id.iv_checked)
        // Exactly one of the dot and the check mark is visible, depending on whether the day is
        // checked.
        if (day.checked) {
            dot.visibility = View.GONE
            check.visibility = View.VISIBLE
        } else {
            dot.visibility = View.VISIBLE
            check.visibility = View.GONE
        }
        if (day.isToday) {
            // Only today's cell gets a rounded outline; cornerRadius and the stroke width are raw
            // pixels, not dp.
            cell.background = GradientDrawable().apply {
                cornerRadius = 12f
                setStroke(2, ContextCompat.getColor(requireContext(), R.color.brand_primary))
            }
        }
        return cell
    }
}

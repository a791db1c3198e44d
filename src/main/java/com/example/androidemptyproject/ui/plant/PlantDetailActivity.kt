/*
 * Shows one plant's details and care history, and records new care actions against it. onCreate
 * checks login and a nonzero plant id and wires the buttons. It then starts loadPlant once and,
 * while the screen is started, collectCareLogs; both end in bindPlanCard, which rebuilds the
 * schedule card from the plant and its logs. Most writes go through LocalDataRepository and are
 * followed by loadPlant so the card reflects the new log, with showSuccessOverlay giving brief
 * feedback. The status bottom sheet shares sheetPhotoUri and refreshSheetPhoto with the gallery
 * and camera result callbacks, which fill in the chosen photo and unlock saving.
 */
package com.example.androidemptyproject.ui.plant

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.PlantDisplayHelper
import com.example.androidemptyproject.data.local.CareLogEntity
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.util.CareSchedule
import com.example.androidemptyproject.util.PlantImageStorage
import com.example.androidemptyproject.util.UserPrefs
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class PlantDetailActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_PLANT_ID = "plant_id"

        /**
         * Pass a nonzero id: onCreate reads a missing extra as 0 and treats 0 as "no plant",
         * finishing at once.
         */
        fun intent(context: Context, plantId: Long): Intent =
            Intent(context, PlantDetailActivity::class.java).putExtra(EXTRA_PLANT_ID, plantId)
    }

    private var plantId = 0L
    /**
     * Null until loadPlant's first read completes, so log emissions arriving earlier skip the plan
     * card.
     */
    private var plant: PlantEntity? = null
    private var currentPlan: CareSchedule.Plan? = null
    private lateinit var repo: LocalDataRepository
    private lateinit var overlay: View
    private lateinit var tvSuccess: TextView
    private lateinit var rvLogs: RecyclerView
    private lateinit var emptyLogs: View
    private lateinit var tvLogCount: TextView
    /**
     * Built at construction, before onCreate; the delete callback only launches a coroutine, so it
     * never touches lateinit views until a row is actually clicked.
     */
    private val logAdapter = CareLogAdapter { logId -> lifecycleScope.launch { deleteCareLog(logId) } }
    /**
     * Main-looper handler used only to hide the success overlay after a delay.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Photo chosen for the currently open status sheet; reset to null each time the sheet opens
     * and read by its save button.
     */
    private var sheetPhotoUri: String? = null
    /**
     * Set by showStatusSheet to that sheet's refresh function so the activity-result callbacks,
     * which outlive the sheet's local scope, can redraw its photo.
     */
    private var refreshSheetPhoto: (() -> Unit)? = null
    /**
     * Set by launchCamera just before the camera opens; the TakePicture result only reports
     * success, so the target Uri must be kept here.
     */
    private var pendingCameraUri: Uri? = null

    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        // Copies the picked image into app storage; if that returns null the raw content Uri
        // string is kept instead.
        val stored = PlantImageStorage.persistImage(this, uri)
        sheetPhotoUri = stored ?: uri.toString()
        refreshSheetPhoto?.invoke()
    }

    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val uri = pendingCameraUri ?: return@registerForActivityResult
        // A cancelled or failed capture leaves the previous sheet photo as it was.
        if (success) {
            val stored = PlantImageStorage.persistImage(this, uri)
            sheetPhotoUri = stored ?: uri.toString()
            refreshSheetPhoto?.invoke()
        }
    }

    private val requestCamera = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchCamera()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checked before setContentView so a logged-out user never sees the layout; returning
        // skips all the lateinit assignments below.
        if (!UserPrefs.isLoggedIn()) {
            finish()
            return
        }
        setContentView(R.layout.activity_plant_detail)

        plantId = intent.getLongExtra(EXTRA_PLANT_ID, 0L)
        // 0 is the default of getLongExtra, so a missing extra and an explicit 0 both close the
        // screen.
        if (plantId == 0L) {
            finish()
            return
        }
        repo = LocalDataRepository(this)
        overlay = findViewById(R.id.overlay_success)
        tvSuccess = findViewById(R.id.tv_success_msg)
        rvLogs = findViewById(R.id.rv_logs)
        emptyLogs = findViewById(R.id.empty_logs)
        tvLogCount = findViewById(R.id.tv_log_count)
        rvLogs.layoutManager = LinearLayoutManager(this)
        rvLogs.adapter = logAdapter

        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.btn_more).setOnClickListener { v -> showMoreMenu(v) }

        findViewById<LinearLayout>(R.id.btn_water).setOnClickListener {
            recordQuick("water")
        }
        findViewById<LinearLayout>(R.id.btn_fertilize).setOnClickListener {
            recordQuick("fertilize")
        }
        findViewById<LinearLayout>(R.id.btn_prune).setOnClickListener {
            recordQuick("prune")
        }
        findViewById<LinearLayout>(R.id.btn_repot).setOnClickListener {
            recordQuick("repot")
        }
        findViewById<LinearLayout>(R.id.btn_status).setOnClickListener { showStatusSheet() }

        val planCard = findViewById<View>(R.id.plan_card)
        planCard.findViewById<TextView>(R.id.btn_plan_water).setOnClickListener {
            lifecycleScope.launch { waterAction() }
        }
        planCard.findViewById<TextView>(R.id.btn_plan_fertigate).setOnClickListener {
            lifecycleScope.launch { fertigateAction() }
        }
        planCard.findViewById<TextView>(R.id.btn_plan_fertilize).setOnClickListener {
            // Confirm records fertilizing together with water, cancel records fertilizing alone;
            // neither choice dismisses without writing.
            AlertDialog.Builder(this)
                .setMessage(R.string.fertilize_also_water)
                .setPositiveButton(R.string.common_confirm) { _, _ ->
                    lifecycleScope.launch { fertilizeWithWater() }
                }
                .setNegativeButton(R.string.common_cancel) { _, _ ->
                    lifecycleScope.launch { fertilizeWithoutWater() }
                }
                .show()
        }
        planCard.findViewById<TextView>(R.id.btn_update_growth).setOnClickListener {
            showGrowthPicker()
        }

        // Separate coroutines: the plant load runs once, while the log collector is restarted on
        // every return to STARTED.
        lifecycleScope.launch { loadPlant() }
        lifecycleScope.launch {
            // Collection is cancelled on stop and resumed on start, so the list re-subscribes and
            // refreshes each time the screen becomes visible.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                collectCareLogs()
            }
        }
    }

    private suspend fun loadPlant() {
        val p = repo.getPlant(plantId)
        // The plant may have been deleted since the Intent was built; the screen then closes.
        if (p == null) {
            finish()
            return
        }
        plant = p
        findViewById<TextView>(R.id.tv_toolbar_title).text = p.name
        findViewById<TextView>(R.id.tv_name).text = p.name
        // Fixed pattern and locale, so the added date reads the same regardless of device
        // language.
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        findViewById<TextView>(R.id.tv_added_date).text = getString(
            R.string.plant_added_date_format,
            fmt.format(Date(p.addedAt)),
        )
        val avatar = findViewById<ImageView>(R.id.iv_avatar)
        // With no cover Uri the layout's default image stays in place.
        if (!p.coverUri.isNullOrEmpty()) {
            avatar.load(p.coverUri) { crossfade(true) }
        }
        // One-off snapshot so the plan card is filled at once; later log changes reach the card
        // through collectCareLogs.
        val logs = repo.logsForPlantOnce(plantId)
        bindPlanCard(p, logs)
    }

    private fun bindPlanCard(p: PlantEntity, logs: List<CareLogEntity>) {
        // Builds the whole schedule from the plant and all of its logs; nothing here reads earlier
        // plan state, so calling it again with newer logs fully replaces the card.
        val plan = CareSchedule.buildPlan(p, logs)
        currentPlan = plan
        val card = findViewById<View>(R.id.plan_card)
        card.findViewById<TextView>(R.id.tv_plan_water).text = when {
            plan.waterDueToday -> getString(R.string.schedule_water_today)
            else -> getString(R.string.plan_next_water, CareSchedule.formatNextDate(this, plan.waterDueMillis))
        }
        card.findViewById<TextView>(R.id.tv_plan_fertigate).text = when {
            plan.fertigatePaused -> getString(
                R.string.plan_fertilize_skip,
                plan.pauseReasonRes?.let { getString(it) } ?: "",
            )
            plan.fertigateDueToday -> getString(R.string.care_fertigate) + " · " +
                getString(R.string.schedule_water_today)
            else -> getString(R.string.plan_next_fertigate, CareSchedule.formatNextDate(this, plan.fertigateDueMillis))
        }
        card.findViewById<TextView>(R.id.tv_plan_fertilize).text = when {
            plan.fertilizePaused -> getString(
                R.string.plan_fertilize_skip,
                plan.pauseReasonRes?.let { getString(it) } ?: "",
            )
            plan.fertilizeDueToday -> getString(R.string.schedule_fertilize_today)
            else -> getString(R.string.plan_next_fertilize, CareSchedule.formatNextDate(this, plan.fertilizeDueMillis))
        }
        card.findViewById<TextView>(R.id.tv_plan_reason).text = plan.waterReason

        // The newest "status" entry by createdAt is the latest growth update; loadPlant passes the
        // logs unordered.
        val lastGrowth = logs.filter { it.type == "status" }.maxByOrNull { it.createdAt }
        val compareView = card.findViewById<TextView>(R.id.tv_growth_compare)
        val note = lastGrowth?.note
        // A growth log with a null note hides the comparison line even though such a log exists.
        if (note != null) {
            compareView.visibility = View.VISIBLE
            compareView.text = getString(R.string.plan_growth_compare, note)
        } else {
            compareView.visibility = View.GONE
        }

        card.findViewById<TextView>(R.id.btn_plan_fertigate).apply {
            // Fertigate and fertilize buttons work only on their due day and when not paused; the
            // water button is never disabled here.
            isEnabled = plan.fertigateDueToday && !plan.fertigatePaused
            // Disabled buttons are dimmed to 45 % opacity so their state is visible.
            alpha = if (isEnabled) 1f else 0.45f
        }
        card.findViewById<TextView>(R.id.btn_plan_fertilize).apply {
            isEnabled = plan.fertilizeDueToday && !plan.fertilizePaused
            alpha = if (isEnabled) 1f else 0.45f
        }
    }

    private fun recordQuick(type: String) {
        // Water and fertilize go through repository helpers that apply their own schedule rules
        // (fertilize without water here); any other type, such as prune or repot, is stored as a
        // plain log.
        lifecycleScope.launch {
            when (type) {
                "water" -> repo.recordWater(plantId)
                "fertilize" -> repo.recordFertilize(plantId, false)
                else -> repo.addCareLog(CareLogEntity(plantId = plantId, type = type))
            }
            // Reload before the overlay so the card already shows the next due dates when the
            // message appears.
            loadPlant()
            showSuccessOverlay(type)
        }
    }

    private suspend fun saveQuickCare(type: String) {
        repo.addCareLog(
            CareLogEntity(
                plantId = plantId,
                type = type,
                note = null,
            ),
        )
        showSuccessOverlay(type)
        loadPlant()
    }

    private suspend fun applyWaterPlan() {
        saveQuickCare("water")
    }

    private suspend fun applyFertigatePlan() {
        saveQuickCare("fertigate")
    }

    private suspend fun fertilizeAndWater() {
        repo.addCareLog(CareLogEntity(plantId = plantId, type = "water", note = null))
        saveQuickCare("fertilize")
    }

    /**
     * Records the fertilizing alone, with no water log.
     */
    private suspend fun fertilizeOnly() {
        saveQuickCare("fertilize")
    }

    private suspend fun deleteCareLog(logId: Long) {
        // The log list updates itself through the careLogs flow; loadPlant is still needed to
        // re-read the plant and rebuild the plan card.
        repo.deleteCareLog(logId)
        loadPlant()
    }

    private fun showGrowthPicker() {
        val items = arrayOf(
            getString(R.string.growth_pick_new_leaf),
            getString(R.string.growth_pick_stall),
            getString(R.string.growth_pick_yellow),
            getString(R.string.growth_pick_bud),
            getString(R.string.growth_pick_bloom),
            getString(R.string.growth_pick_dormant),
            getString(R.string.growth_pick_recover),
        )
        AlertDialog.Builder(this)
            .setTitle(R.string.plan_update_growth)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> applyGrowth("growing", "新叶", false)
                    1 -> applyGrowth("growing", "停滞", false)
                    2 -> showYellowCheck()
                    3 -> applyGrowth("blooming", "现蕾", false)
                    4 -> applyGrowth("blooming", "开花", false)
                    5 -> applyGrowth("dormant", "休眠", false)
                    6 -> applyGrowth("growing", "恢复生长", false)
                }
            }
            .show()
    }

    private fun showYellowCheck() {
        val checks = arrayOf(
            getString(R.string.yellow_check_wet),
            getString(R.string.yellow_check_repot),
            getString(R.string.yellow_check_sun),
        )
        // Mutated in place by the checkbox listener and read by the save button; it must stay the
        // same size as checks.
        val checked = booleanArrayOf(false, false, false)
        AlertDialog.Builder(this)
            .setTitle(R.string.yellow_check_title)
            .setMultiChoiceItems(checks, checked) { _, which, isChecked ->
                checked[which] = isChecked
            }
            .setPositiveButton(R.string.save) { _, _ ->
                val picked = checks.filterIndexed { i, _ -> checked[i] }
                val note = "发黄：" + picked.joinToString("；")
                // With nothing ticked the note is just the prefix, and applyYellowCheck still
                // marks the plant.
                lifecycleScope.launch { applyYellowCheck(note, checked) }
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private suspend fun saveYellowCheck(note: String, checked: BooleanArray) {
        repo.updateGrowthStage(plantId, "growing", checked.any { it })
        repo.addCareLog(
            CareLogEntity(
                plantId = plantId,
                type = "status",
                note = note,
            ),
        )
        loadPlant()
    }

    private fun applyGrowth(stage: String, note: String, markSick: Boolean) {
        // Unlike the suspend helpers this starts its own coroutine, since it is called straight
        // from a dialog listener.
        lifecycleScope.launch {
            repo.updateGrowthStage(plantId, stage, markSick)
            repo.addCareLog(
                CareLogEntity(
                    plantId = plantId,
                    type = "status",
                    note = note,
                ),
            )
            loadPlant()
        }
    }

    private suspend fun collectUiState() {
        repo.careLogs(plantId).collect { logs ->
            logAdapter.submit(logs)
            tvLogCount.text = getString(R.string.care_records_count, logs.size)
            emptyLogs.visibility = if (logs.isEmpty()) View.VISIBLE else View.GONE
            plant?.let { bindPlanCard(it, logs) }
        }
    }

    fun showSuccessOverlay(type: String) {
        tvSuccess.text = PlantDisplayHelper.careSuccessMessage(this, type)
        overlay.visibility = View.VISIBLE
        // Clears any pending hide first, so rapid actions restart the timer: an action at 0 ms and
        // another at 1000 ms keep the overlay up until 2200 ms.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ overlay.visibility = View.GONE }, 1200L)
    }

    private fun showMoreMenu(anchor: View) {
        PopupMenu(this, anchor).apply {
            // Item id 1 is the only menu entry and is matched in the click listener below.
            menu.add(0, 1, 0, R.string.plants_delete)
            setOnMenuItemClickListener { item ->
                if (item.itemId == 1) confirmDeletePlant()
                // Returning true marks every click as handled.
                true
            }
            show()
        }
    }

    private fun confirmDeletePlant() {
        AlertDialog.Builder(this)
            .setMessage(R.string.plants_delete_confirm)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                lifecycleScope.launch { deletePlant() }
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private suspend fun deletePlant() {
        repo.deletePlant(plantId)
        // Closes the screen right after the delete so no reload runs against a plant that no
        // longer exists.
        finish()
    }

    private fun showStatusSheet() {
        // Each opening demands a fresh photo; a previous sheet's choice is not carried over.
        sheetPhotoUri = null
        val dialog = BottomSheetDialog(this)
        val sheet = layoutInflater.inflate(R.layout.bottom_sheet_plant_status, null)
        dialog.setContentView(sheet)

        val ivPhoto = sheet.findViewById<ImageView>(R.id.iv_photo)
        val tvHint = sheet.findViewById<TextView>(R.id.tv_photo_hint)
        val btnSave = sheet.findViewById<TextView>(R.id.btn_save)
        val etDesc = sheet.findViewById<EditText>(R.id.et_desc)
        val rbHealthy = sheet.findViewById<RadioButton>(R.id.rb_healthy)
        val rbDormant = sheet.findViewById<RadioButton>(R.id.rb_dormant)
        val rbSick = sheet.findViewById<RadioButton>(R.id.rb_sick)

        // Pre-selects the radio matching the stored status; any value other than dormant or sick
        // selects healthy. If the plant has not loaded yet, no radio is pre-selected.
        plant?.let { p ->
            when (p.status) {
                "dormant" -> rbDormant.isChecked = true
                "sick" -> rbSick.isChecked = true
                else -> rbHealthy.isChecked = true
            }
        }

        // Local so it can capture this sheet's views; it also recomputes the save button state,
        // because a photo is what unlocks saving.
        fun refreshPhoto() {
            if (!sheetPhotoUri.isNullOrEmpty()) {
                ivPhoto.load(sheetPhotoUri) { crossfade(true) }
                tvHint.visibility = View.GONE
            } else {
                ivPhoto.setImageDrawable(null)
                tvHint.visibility = View.VISIBLE
            }
            updateSaveState(btnSave)
        }

        // Hands the refresh function to the activity-result callbacks, which run outside this
        // method.
        refreshSheetPhoto = ::refreshPhoto
        refreshPhoto()

        sheet.findViewById<FrameLayout>(R.id.box_photo).setOnClickListener {
            AlertDialog.Builder(this)
                .setItems(arrayOf("相册", "拍照")) { _, which ->
                    when (which) {
                        0 -> pickImage.launch("image/*")
                        1 -> requestCameraForSheet()
                    }
                }
                .show()
        }

        sheet.findViewById<TextView>(R.id.btn_cancel).setOnClickListener { dialog.dismiss() }
        btnSave.setOnClickListener {
            val uri = sheetPhotoUri
            // Guards the click as well, in addition to the disabled button state set by
            // updateSaveState.
            if (uri.isNullOrEmpty()) {
                Toast.makeText(this, R.string.photo_required, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The checked radio picks the stored status; with none checked it falls back to
            // healthy.
            val stage = when {
                rbDormant.isChecked -> "dormant"
                rbSick.isChecked -> "sick"
                else -> "healthy"
            }
            // Whitespace-only input becomes null, so the log row shows its type label instead of a
            // blank subtitle.
            val note = etDesc.text.toString().trim().ifEmpty { null }
            lifecycleScope.launch { saveStatus(stage, note, uri, dialog) }
        }

        dialog.show()
    }

    private suspend fun collectCareLogs() {
        // Each emission replaces the adapter contents, the count and the empty or list visibility,
        // then rebinds the card when the plant is known; an empty list shows the empty view and
        // hides the RecyclerView.
        repo.careLogs(plantId).collect { list ->
            logAdapter.submit(list)
            val n = list.size
            tvLogCount.text = getString(R.string.care_records_count, n)
            emptyLogs.visibility = if (n == 0) View.VISIBLE else View.GONE
            rvLogs.visibility = if (n > 0) View.VISIBLE else View.GONE
            plant?.let { bindPlanCard(it, list) }
        }
    }

    private suspend fun waterAction() {
        // The repository decides how a watering affects the schedule; the reload then shows the
        // new next-water date.
        repo.recordWater(plantId)
        loadPlant()
        showSuccessOverlay("water")
    }

    private suspend fun fertigateAction() {
        repo.recordFertigate(plantId)
        loadPlant()
        showSuccessOverlay("fertigate")
    }

    private suspend fun fertilizeWithWater() {
        repo.recordFertilize(plantId, true)
        loadPlant()
        showSuccessOverlay("fertilize")
    }

    /**
     * Differs from fertilizeWithWater only in the alsoWater flag; the overlay is the same.
     */
    private suspend fun fertilizeWithoutWater() {
        repo.recordFertilize(plantId, false)
        loadPlant()
        showSuccessOverlay("fertilize")
    }

    /**
     * Always flags the plant with growth stage growing and the third argument true, whatever was
     * ticked; only the first checkbox postpones watering.
     */
    private suspend fun applyYellowCheck(note: String?, checked: BooleanArray) {
        repo.updateGrowthStage(plantId, "growing", true)
        repo.addCareLog(CareLogEntity(plantId = plantId, type = "status", note = note))
        // First checkbox: soil is still wet, so postpone the next watering
        if (checked[0]) repo.snoozeWaterSoilWet(plantId)
        loadPlant()
    }

    private suspend fun applyStatus(status: String, note: String?, photo: String?, dialog: BottomSheetDialog) {
        // If the plant is gone, return early: nothing is logged.
        val entity = repo.getPlant(plantId) ?: return
        // Works from a fresh read rather than the cached plant, so other fields changed elsewhere
        // are not overwritten with stale values.
        repo.updatePlant(entity.copy(status = status))
        // Keep the in-memory plant in step with the stored status.
        plant = entity.copy(status = status)
        repo.addCareLog(CareLogEntity(plantId = plantId, type = "status", note = note, imageUri = photo))
        dialog.dismiss()
        showSuccessOverlay("status")
    }

    private suspend fun saveStatus(status: String, note: String?, photoUri: String, dialog: BottomSheetDialog) {
        // loadPlant afterwards re-reads the plant and logs so the card reflects the new status
        // entry.
        applyStatus(status, note, photoUri, dialog)
        dialog.dismiss()
        loadPlant()
    }

    private fun updateSaveState(btnSave: TextView) {
        // The button is enabled exactly when a photo Uri is set; the background drawable is
        // swapped to match.
        val enabled = !sheetPhotoUri.isNullOrEmpty()
        btnSave.isEnabled = enabled
        btnSave.setBackgroundResource(
            if (enabled) R.drawable.bg_primary_button else R.drawable.bg_btn_disabled,
        )
    }

    private fun requestCameraForSheet() {
        // If the permission is already granted the camera opens at once; otherwise the
        // requestCamera callback opens it once the user grants it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            launchCamera()
        } else {
            requestCamera.launch(Manifest.permission.CAMERA)
        }
    }

    private fun launchCamera() {
        // A timestamped name gives each capture its own cache file, so a new photo does not
        // overwrite an earlier one that is still pending.
        val file = File(cacheDir, "plant_status_${System.currentTimeMillis()}.jpg")
        // The authority must match a FileProvider declared with that authority, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)
        pendingCameraUri = uri
        takePicture.launch(uri)
    }

    /**
     * Plain adapter over an immutable list snapshot; deletes are passed up through onDelete rather
     * than handled here.
     */
    private class CareLogAdapter(
        private val onDelete: (Long) -> Unit,
    ) : RecyclerView.Adapter<CareLogAdapter.VH>() {

        private var items: List<CareLogEntity> = emptyList()
        private val timeFmt = SimpleDateFormat("M/d HH:mm", Locale.CHINA)

        /**
         * Replaces the whole list and redraws every row; no per-item diffing is done.
         */
        fun submit(list: List<CareLogEntity>) {
            items = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_care_log, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            val context = holder.itemView.context
            holder.title.text = PlantDisplayHelper.careTypeLabel(context, item.type)
            // A null or empty note falls back to the type label, so the subtitle is never blank.
            holder.sub.text = item.note?.takeIf { it.isNotEmpty() } ?: holder.title.text
            holder.time.text = timeFmt.format(Date(item.createdAt))
            holder.icon.setImageResource(iconFor(item.type))
            // Uses the id of the item bound now; recycled holders get a new listener on every
            // bind.
            holder.delete.setOnClickListener { onDelete(item.id) }
        }

        override fun getItemCount(): Int = items.size

        /**
         * Fertigate and fertilize share one icon; status and any unknown type get the status icon.
         */
        private fun iconFor(type: String): Int = when (type) {
            "water" -> R.drawable.ic_care_water_img
            "fertigate" -> R.drawable.ic_care_fertilize_img
            "fertilize" -> R.drawable.ic_care_fertilize_img
            "prune" -> R.drawable.ic_care_prune_img
            "repot" -> R.drawable.ic_care_repot_img
            else -> R.drawable.ic_care_status_img
        }

        /**
         * Looks up the row's views once when the holder is created so binding does no searches.
         */
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val icon: ImageView = v.findViewById(R.id.iv_type)
            val title: TextView = v.findViewById(R.id.tv_title)
            val sub: TextView = v.findViewById(R.id.tv_sub)
            val time: TextView = v.findViewById(R.id.tv_time)
            val delete: ImageView = v.findViewById(R.id.btn_delete)
        }
    }
}

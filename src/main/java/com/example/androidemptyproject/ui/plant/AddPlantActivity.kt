/*
 * Collects a new plant's details on one screen, stores them as a PlantEntity through
 * LocalDataRepository, and then finishes with RESULT_OK. onCreate wires every view and listener.
 * The form state lives in activity fields (selectedTags, addedAt, selectedLight, coverUri) that
 * the tag, date, light and image helpers update and the submit handler reads. A cover image comes
 * either from the gallery or from the camera, and the camera is opened only once CAMERA permission
 * is held; both paths end in applyPickedImage. Both tag ChipGroups are rebuilt from scratch after
 * every change, so they mirror PlantTagPrefs and selectedTags.
 */
package com.example.androidemptyproject.ui.plant

import android.app.DatePickerDialog
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import coil.Coil
import coil.request.ImageRequest

import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.util.PlantImageStorage
import com.example.androidemptyproject.util.PlantTagPrefs
import com.example.androidemptyproject.util.UserPrefs
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * 添加植物页：
 * - 头像大框, 选择相册或拍照
 * - 基础信息(昵称/备注/添加到我这的日期选择)
 * - 标签分组: preset chips + 手动输入 + "管理标签"按钮
 * - 提交按钮在昵称非空时启用
 */
class AddPlantActivity : AppCompatActivity() {
    /**
     * Created in onCreate after the login check, and every later handler assumes it is set.
     */
    private lateinit var repo: LocalDataRepository
    private lateinit var chipPresets: ChipGroup
    private lateinit var chipSelected: ChipGroup
    private lateinit var ivAvatar: ImageView
    private lateinit var tvAvatarHint: TextView
    private lateinit var tvAddedDate: TextView
    private lateinit var btnSubmit: TextView

    /**
     * An insertion-ordered set, so a tag is held once and submit keeps the order of choice:
     * choosing "A" then "B" stores "A,B", and adding "A" again from the input leaves the set
     * unchanged.
     */
    private val selectedTags = linkedSetOf<String>()
    /** 添加日期 (毫秒时间戳), 默认今天; 通过 tv_added_date 点击弹出日期选择器修改. */
    private var addedAt: Long = System.currentTimeMillis()
    /**
     * Used only to display addedAt; the stored value stays the millisecond timestamp.
     */
    private val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    /** 光照偏好, 默认 partial(半日照). */
    private var selectedLight: String = "partial"

    /** 封面图 URI. 选图成功后填入, 提交入库. */
    private var coverUri: String? = null

    /** 拍照用临时 Uri. */
    private var pendingCameraUri: Uri? = null

    /**
     * A cancelled gallery pick returns null and leaves the current cover untouched.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        applyPickedImage(uri)
    }

    /**
     * TakePicture reports only success, so the image Uri is read back from pendingCameraUri, which
     * onCreate restores if the activity was recreated in between.
     */
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok: Boolean ->
        val uri = pendingCameraUri
        if (ok && uri != null) applyPickedImage(uri)
    }

    /**
     * Only a grant opens the camera; a denial does nothing.
     */
    private val requestCamera = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchCamera()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Exits before the layout is inflated, so none of the lateinit views or repo is set when
        // the user is not logged in.
        if (!UserPrefs.isLoggedIn()) { finish(); return }
        setContentView(R.layout.activity_add_plant)
        repo = LocalDataRepository(this)
        // Reads the key written in onSaveInstanceState; on a first launch it is absent and the
        // field stays null.
        pendingCameraUri = savedInstanceState?.getString("pending_camera_uri")?.let(Uri::parse)

        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }

        btnSubmit = findViewById(R.id.btn_submit)
        val etName = findViewById<EditText>(R.id.et_name)
        val etNote = findViewById<EditText>(R.id.et_note)
        val etTag = findViewById<EditText>(R.id.et_tag)

        chipPresets = findViewById(R.id.chip_presets)
        chipSelected = findViewById(R.id.chip_selected)
        ivAvatar = findViewById(R.id.iv_avatar)
        tvAvatarHint = findViewById(R.id.tv_avatar_hint)
        tvAddedDate = findViewById(R.id.tv_added_date)
        // 初始化: 显示今天日期
        tvAddedDate.text = dateFmt.format(addedAt)
        tvAddedDate.setOnClickListener { showDatePicker() }
        // 点击头像框弹出"相册/拍照"选项
        findViewById<FrameLayout>(R.id.box_avatar).setOnClickListener { showPickSource() }

        // 预设标签: 默认预设 + 用户自定义
        bindPresetChips()
        // selectedTags is still empty here, so the selected group starts with no chips.
        refreshSelectedChips()

        // 光照偏好选择 — 3 档按钮单选. "半日照" 默认.
        bindLightChoices()

        findViewById<TextView>(R.id.btn_add_tag).setOnClickListener {
            addTagFromInput(etTag)
        }
        // Only an ENTER key-up adds the tag, so one press adds it once rather than on both down
        // and up; returning true consumes that event.
        etTag.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                addTagFromInput(etTag); true
            } else false
        }

        findViewById<TextView>(R.id.btn_manage_tags).setOnClickListener {
            showManageTagsDialog()
        }

        // 提交按钮启用: 昵称非空
        etName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Enables submit whenever the trimmed name is non-empty, so a name made only of spaces
            // keeps it disabled.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateSubmitEnabled((s?.toString() ?: "").trim().isNotEmpty())
            }
        })
        // Starts disabled because the name field begins empty and the watcher fires only on later
        // edits.
        updateSubmitEnabled(false)

        btnSubmit.setOnClickListener {
            val name = etName.text.toString().trim()
            if (name.isEmpty()) {
                Toast.makeText(this, R.string.name_required, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Blank or non-numeric input falls back to 3 days, and numbers are clamped to 1..60:
            // for example, 0 becomes 1 and 100 becomes 60.
            val water = findViewById<EditText>(R.id.et_water_interval).text.toString()
                .toIntOrNull()?.coerceIn(1, 60) ?: 3
            // Same rule with the range 1..90 and the default 14.
            val fertigate = findViewById<EditText>(R.id.et_fertigate_interval).text.toString()
                .toIntOrNull()?.coerceIn(1, 90) ?: 14
            // Same rule with the range 1..120 and the default 30.
            val fertilize = findViewById<EditText>(R.id.et_fertilize_interval).text.toString()
                .toIntOrNull()?.coerceIn(1, 120) ?: 30
            // 想养 checkbox + 放置位置 + 光照用户选好
            val wantToGrow = findViewById<CheckBox>(R.id.cb_want_grow).isChecked
            val location = findViewById<EditText>(R.id.et_location).text.toString().trim()
            // All form values are read before launching, so the coroutine only uses captured
            // values. lifecycleScope cancels it if the activity is destroyed. The button stays
            // disabled from here, so a second tap can't store the plant twice.
            btnSubmit.isEnabled = false
            lifecycleScope.launch {
                // An empty note is stored as null, and the tags are stored as one comma-joined
                // string, which is empty when no tag was chosen.
                val plant = PlantEntity(
                    name = name,
                    status = "healthy",
                    coverUri = coverUri,
                    note = etNote.text.toString().trim().ifEmpty { null },
                    tags = selectedTags.joinToString(","),
                    addedAt = addedAt,
                    createdAt = System.currentTimeMillis(),
                    wantToGrow = wantToGrow,
                    location = location,
                    lightNeed = selectedLight,
                    // 保存用户填的间隔, 默认分别为 3/14/30 天
                    waterIntervalDays = water,
                    growthStage = "growing",
                    liquidFeedIntervalDays = fertigate,
                    fertilizeIntervalDays = fertilize,
                )
                // setResult and finish run only after addPlant returns, so the caller sees
                // RESULT_OK after the plant has been handed to the repository.
                repo.addPlant(plant)
                setResult(RESULT_OK)
                finish()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The camera may outlive this instance, so its target Uri is kept for the recreated one.
        outState.putString("pending_camera_uri", pendingCameraUri?.toString())
    }

    /** 光照偏好 3 档单选; 默认半日照. */
    private fun bindLightChoices() {
        // The row is filled from code rather than from the layout, and choices holds the persisted
        // code paired with the label resource for each button.
        val row = findViewById<android.widget.LinearLayout>(R.id.light_row)
        // 3 档按钮: 持久化值 + 文案资源 id 的映射
        val choices = listOf(
            "full_sun" to R.string.light_full_sun,
            "partial" to R.string.light_partial,
            "shade" to R.string.light_shade
        )
        // Buttons are added in list order, so child index i matches choices[i];
        // refreshLightChoices and the default below both rely on this.
        for ((code, labelRes) in choices) {
            val btn = TextView(this).apply {
                text = getString(labelRes)
                textSize = 13f
                setPadding(24, 12, 24, 12)
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = 8 }
                // Tapping stores the code and repaints all three buttons, which makes the row
                // single-choice.
                setOnClickListener {
                    selectedLight = code
                    refreshLightChoices(choices, row)
                }
            }
            row.addView(btn)
        }
        // 默认选中 partial (第 2 个按钮)
        selectedLight = "partial"
        for (i in 0 until row.childCount) {
            val tv = row.getChildAt(i) as TextView
            tv.setBackgroundResource(
                if (i == 1) R.drawable.bg_chip_selected else R.drawable.bg_chip_outline
            )
        }
    }

    private fun refreshLightChoices(
        choices: List<Pair<String, Int>>,
        row: android.widget.LinearLayout,
    ) {
        // Walks choices rather than the row's children and highlights only the button whose code
        // equals selectedLight.
        for (i in choices.indices) {
            val tv = row.getChildAt(i) as TextView
            val active = choices[i].first == selectedLight
            tv.setBackgroundResource(
                if (active) R.drawable.bg_chip_selected else R.drawable.bg_chip_outline
            )
        }
    }

    /**
     * Keeps the button's background in step with its enabled state.
     */
    private fun updateSubmitEnabled(enabled: Boolean) {
        btnSubmit.isEnabled = enabled
        btnSubmit.setBackgroundResource(
            if (enabled) R.drawable.bg_primary_button else R.drawable.bg_btn_disabled
        )
    }

    private fun bindPresetChips() {
        // Rebuilt from PlantTagPrefs on every call, so added or removed custom tags show at once.
        // Preset chips are not checkable, so the selection is shown only in chipSelected.
        chipPresets.removeAllViews()
        PlantTagPrefs.allSelectableTags().forEach { tag ->
            val chip = Chip(this).apply {
                text = tag
                isCheckable = false
                isClickable = true
                setOnClickListener { toggleTag(tag) }
            }
            chipPresets.addView(chip)
        }
    }

    private fun toggleTag(tag: String) {
        // A second tap on the same preset chip removes the tag again.
        if (selectedTags.contains(tag)) selectedTags.remove(tag) else selectedTags.add(tag)
        refreshSelectedChips()
    }

    private fun refreshSelectedChips() {
        // Full rebuild; each chip's close icon removes its own tag and then redraws the group.
        chipSelected.removeAllViews()
        selectedTags.forEach { tag ->
            val chip = Chip(this).apply {
                text = tag
                isCloseIconVisible = true
                setOnCloseIconClickListener { selectedTags.remove(tag); refreshSelectedChips() }
            }
            chipSelected.addView(chip)
        }
    }

    /**
     * Blank input is ignored. Otherwise the text is saved as a custom tag and selected
     * immediately, and both groups are redrawn so the new tag appears among the presets and the
     * selected tags.
     */
    private fun addTagFromInput(et: EditText) {
        val text = et.text.toString().trim()
        if (text.isEmpty()) return
        PlantTagPrefs.addCustomTag(text)
        selectedTags.add(text)
        et.text.clear()
        bindPresetChips()
        refreshSelectedChips()
    }

    /**
     * Lists only custom tags, and with none it just shows a toast. Choosing an item deletes that
     * tag from the prefs and from this plant's selection straight away, with no confirm step.
     */
    private fun showManageTagsDialog() {
        val custom = PlantTagPrefs.getCustomTags()
        if (custom.isEmpty()) {
            Toast.makeText(this, R.string.plant_tag_common, Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.plant_tags_manage)
            .setItems(custom.toTypedArray()) { _, idx ->
                val t = custom[idx]
                PlantTagPrefs.removeCustomTag(t)
                selectedTags.remove(t)
                bindPresetChips()
                refreshSelectedChips()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /** "添加到我这的日期" → 弹系统 DatePickerDialog. 默认初始化为今天. */
    private fun showDatePicker() {
        // Seeds the picker with the current addedAt, so reopening it shows the last chosen day.
        val cal = Calendar.getInstance().apply { timeInMillis = addedAt }
        DatePickerDialog(
            this,
            { _, year, month, day ->
                cal.set(year, month, day, 0, 0, 0)
                cal.set(Calendar.MILLISECOND, 0)
                addedAt = cal.timeInMillis
                tvAddedDate.text = dateFmt.format(addedAt)
            },
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    // ===== 头像选择 =====

    private fun showPickSource() {
        // Index 0 opens the gallery and index 1 the camera path, matching the when below.
        val options = arrayOf("相册", "拍照")
        AlertDialog.Builder(this)
            .setItems(options) { _, idx ->
                when (idx) {
                    0 -> pickImage.launch("image/*")
                    1 -> requestCameraIfNeeded()
                }
            }
            .show()
    }

    /**
     * Asks for CAMERA only when it is not yet granted; the grant callback then calls launchCamera.
     */
    private fun requestCameraIfNeeded() {
        val granted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) launchCamera() else requestCamera.launch(android.Manifest.permission.CAMERA)
    }

    private fun launchCamera() {
        // A new file name for each shot, taken from the current time, is placed in cacheDir and
        // shared through the FileProvider authority built from packageName.
        val out = File(cacheDir, "plant_add_${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", out)
        // Saved before launch so the result callback and onSaveInstanceState can both find it.
        pendingCameraUri = uri
        takePicture.launch(uri)
    }

    private fun applyPickedImage(uri: Uri) {
        // persistImage may return null, and in that case the picked Uri string itself becomes the
        // cover.
        val stored = PlantImageStorage.persistImage(this, uri)
        coverUri = stored ?: uri.toString()
        // 显示预览
        Coil.imageLoader(ivAvatar.context).enqueue(
            ImageRequest.Builder(ivAvatar.context)
                .data(coverUri)
                .target(ivAvatar)
                .crossfade(true)
                .build()
        )
        // Hides the hint once any image has been chosen; nothing on this screen shows it again.
        tvAvatarHint.visibility = View.GONE
    }
}

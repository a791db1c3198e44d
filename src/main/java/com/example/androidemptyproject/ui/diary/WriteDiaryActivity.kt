/*
 * Shows a form for writing a plant diary entry, or editing a stored one when the intent carries a
 * diary id above zero, and saves it through LocalDataRepository. onCreate fills a plant spinner
 * from the repository and, in edit mode, loads the entry into the fields, all inside one
 * coroutine. A photo comes from the gallery or from the camera; the camera path first asks for
 * permission, then writes into a cache file whose URI survives recreation through the saved state.
 * applyPhoto is the shared sink for both sources. The save button validates the input, builds a
 * DiaryEntity, and updates or inserts it before finishing.
 */
package com.example.androidemptyproject.ui.diary

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.request.ImageRequest
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.SolarTermTips
import com.example.androidemptyproject.data.local.DiaryEntity
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.util.PlantImageStorage
import com.google.android.material.chip.Chip
import java.io.File
import kotlinx.coroutines.launch

class WriteDiaryActivity : AppCompatActivity() {

    /**
     * Created in onCreate before any coroutine or click handler can touch it.
     */
    private lateinit var repo: LocalDataRepository
    /**
     * Stored string form of the chosen photo, or null when there is none; it counts toward the
     * body check on save.
     */
    private var imageUri: String? = null
    /**
     * Parallel to the spinner items, so a spinner position indexes straight into it; it stays
     * empty until the plant query returns.
     */
    private var plantIds: List<Long> = emptyList()
    private var pendingCameraUri: Uri? = null
    /**
     * Zero means a new entry; anything above zero is the id being edited and decides both the load
     * path and whether save updates or inserts.
     */
    private var editDiaryId: Long = 0L
    /**
     * Starts as the current solar term and is replaced by the stored one when an edited entry has
     * one.
     */
    private var solarTermName: String = ""
    /**
     * Read only when editing: the stored entry's createdAt. A new entry takes the time it is saved.
     */
    private var loadedCreatedAt: Long = System.currentTimeMillis()

    private val pickImage =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            uri ?: return@registerForActivityResult
            applyPhoto(uri)
        }

    private val takePicture =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
            if (saved && pendingCameraUri != null) applyPhoto(pendingCameraUri!!)
        }

    private val requestCamera =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) launchCamera()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_write_diary)
        repo = LocalDataRepository(this)
        // Restores a camera target from before recreation, so the TakePicture result can still be
        // applied to it.
        pendingCameraUri = savedInstanceState?.getString(KEY_PENDING_CAMERA_URI)?.let(Uri::parse)
        editDiaryId = intent.getLongExtra(EXTRA_DIARY_ID, 0L)

        val term = SolarTermTips.currentTerm()
        solarTermName = term.name
        val hint = findViewById<TextView>(R.id.tv_solar_hint)
        hint.text = getString(
            R.string.diary_solar_banner,
            term.name,
            term.flowerQuote
        )

        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }

        val chipSunny = findViewById<Chip>(R.id.chip_mood_sunny)
        val chipCloudy = findViewById<Chip>(R.id.chip_mood_cloudy)
        val chipRainy = findViewById<Chip>(R.id.chip_mood_rainy)
        val chipGrow = findViewById<Chip>(R.id.chip_type_grow)
        val chipBloom = findViewById<Chip>(R.id.chip_type_bloom)
        val chipPest = findViewById<Chip>(R.id.chip_type_pest)
        val chipNote = findViewById<Chip>(R.id.chip_type_note)
        val spinner = findViewById<Spinner>(R.id.spinner_plant)
        val ivPhoto = findViewById<ImageView>(R.id.iv_photo)
        val tvPhotoHint = findViewById<TextView>(R.id.tv_photo_hint)

        findViewById<FrameLayout>(R.id.box_photo).setOnClickListener { showPhotoChooser() }

        lifecycleScope.launch {
            val plants = repo.allPlants()
            // Position 0 of the spinner stands for "no plant"
            plantIds = listOf(0L) + plants.map { it.id }
            val names = listOf(getString(R.string.diary_plant_none)) + plants.map { it.name }
            spinner.adapter = ArrayAdapter(
                this@WriteDiaryActivity,
                android.R.layout.simple_spinner_dropdown_item,
                names
            )

            // This runs after the spinner has its adapter, so the selection below can point at a
            // real item.
            if (editDiaryId > 0L) {
                // An id with no stored entry closes the screen instead of showing an empty editor.
                val diary = repo.getDiary(editDiaryId) ?: run {
                    finish()
                    return@launch
                }
                findViewById<EditText>(R.id.et_title).setText(diary.title)
                findViewById<EditText>(R.id.et_content).setText(diary.content)
                // Any mood other than cloudy or rainy, including an unknown one, shows as sunny.
                when (diary.mood) {
                    "cloudy" -> chipCloudy.isChecked = true
                    "rainy" -> chipRainy.isChecked = true
                    else -> chipSunny.isChecked = true
                }
                when (diary.diaryType) {
                    DiaryEntity.TYPE_BLOOM -> chipBloom.isChecked = true
                    DiaryEntity.TYPE_PEST -> chipPest.isChecked = true
                    DiaryEntity.TYPE_NOTE -> chipNote.isChecked = true
                    else -> chipGrow.isChecked = true
                }
                // A plant id that is not in the list gives -1, which is lifted to 0, the none
                // entry; with ids [0, 5, 9], plant 9 selects position 2 and plant 7 selects
                // position 0.
                spinner.setSelection(plantIds.indexOf(diary.plantId ?: 0L).coerceAtLeast(0))
                imageUri = diary.imageUri
                if (!imageUri.isNullOrEmpty()) {
                    ivPhoto.visibility = View.VISIBLE
                    tvPhotoHint.visibility = View.GONE
                    Coil.imageLoader(ivPhoto.context).enqueue(
                        ImageRequest.Builder(ivPhoto.context)
                            .data(imageUri)
                            .target(ivPhoto)
                            .crossfade(true)
                            .build()
                    )
                }
                // An older entry with an empty solar term is saved with the current term instead.
                if (diary.solarTerm.isNotEmpty()) solarTermName = diary.solarTerm
                loadedCreatedAt = diary.createdAt
            }
        }

        findViewById<TextView>(R.id.btn_save).setOnClickListener {
            val title = findViewById<EditText>(R.id.et_title).text.toString().trim()
            val content = findViewById<EditText>(R.id.et_content).text.toString().trim()
            if (title.isEmpty()) {
                Toast.makeText(this, R.string.diary_validate_title, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The checks run in order, so cloudy wins over rainy, and with no chip checked the
            // mood is sunny.
            val mood = when {
                chipCloudy.isChecked -> "cloudy"
                chipRainy.isChecked -> "rainy"
                else -> "sunny"
            }
            val diaryType = when {
                chipBloom.isChecked -> DiaryEntity.TYPE_BLOOM
                chipPest.isChecked -> DiaryEntity.TYPE_PEST
                chipNote.isChecked -> DiaryEntity.TYPE_NOTE
                else -> DiaryEntity.TYPE_GROW
            }
            // getOrNull covers position -1 and a tap made before the plant list has loaded, and
            // both fall back to 0L.
            val pid = plantIds.getOrNull(spinner.selectedItemPosition) ?: 0L
            val plantId = pid.takeIf { it > 0L }
            // At least one of these is needed: eight or more characters of content, a photo, or a
            // plant. For example, "watered" has seven characters and is rejected on its own, but
            // it is accepted once a plant is picked.
            if (content.length < 8 && imageUri.isNullOrEmpty() && plantId == null) {
                Toast.makeText(this, R.string.diary_validate_body, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val entity = DiaryEntity(
                id = editDiaryId,
                title = title,
                content = content,
                imageUri = imageUri,
                mood = mood,
                createdAt = if (editDiaryId > 0L) loadedCreatedAt else System.currentTimeMillis(),
                plantId = plantId,
                diaryType = diaryType,
                solarTerm = solarTermName
            )
            // Disabled from here, so a second tap can't store a new entry twice.
            it.isEnabled = false
            lifecycleScope.launch {
                // An edit keeps its id and original createdAt; a new entry is inserted with id 0.
                if (editDiaryId > 0L) repo.updateDiary(entity) else repo.addDiary(entity.copy(id = 0L))
                Toast.makeText(this@WriteDiaryActivity, R.string.diary_saved_toast, Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The camera may outlive this instance, so its target URI is kept for the recreated one.
        outState.putString(KEY_PENDING_CAMERA_URI, pendingCameraUri?.toString())
    }

    private fun showPhotoChooser() {
        val options = arrayOf(
            getString(R.string.diary_photo_hint),
            "拍照"
        )
        AlertDialog.Builder(this)
            .setItems(options) { _, which ->
                when (which) {
                    // Gallery pick, limited to any image MIME type.
                    0 -> pickImage.launch("image/*")
                    // The camera opens only through the permission callback, never straight from
                    // here.
                    1 -> requestCamera.launch(Manifest.permission.CAMERA)
                }
            }
            .show()
    }

    private fun launchCamera() {
        // A timestamped name gives each shot its own file in the cache directory.
        val file = File(cacheDir, "diary_${System.currentTimeMillis()}.jpg")
        // The authority has to match a FileProvider declared by the app, or this call throws.
        val uriForFile = FileProvider.getUriForFile(
            this,
            "${packageName}.fileprovider",
            file
        )
        // Kept before the launch because the TakePicture result reports only success, not the URI.
        pendingCameraUri = uriForFile
        takePicture.launch(uriForFile)
    }

    private fun applyPhoto(uri: Uri) {
        // When persistImage gives null, the raw picker or camera URI string is stored instead.
        imageUri = PlantImageStorage.persistImage(this, uri) ?: uri.toString()
        val ivPhoto = findViewById<ImageView>(R.id.iv_photo)
        val tvPhotoHint = findViewById<TextView>(R.id.tv_photo_hint)
        ivPhoto.visibility = View.VISIBLE
        tvPhotoHint.visibility = View.GONE
        Coil.imageLoader(ivPhoto.context).enqueue(
            ImageRequest.Builder(ivPhoto.context)
                .data(imageUri)
                .target(ivPhoto)
                .crossfade(true)
                .build()
        )
    }

    companion object {
        private const val EXTRA_DIARY_ID = "diary_id"
        private const val KEY_PENDING_CAMERA_URI = "pending_camera_uri"

        /**
         * Builds the intent that opens this screen in edit mode for the given entry id.
         */
        fun editIntent(context: Context, diaryId: Long): Intent =
            Intent(context, WriteDiaryActivity::class.java).putExtra(EXTRA_DIARY_ID, diaryId)
    }
}

/*
 * Shows one diary entry from the local repository, chosen by a Long id that the companion's intent
 * function puts in the launching intent. onCreate closes the screen at once when the id is missing
 * or not positive, then wires the back and edit buttons. On each start it reloads the entry and
 * fills the title, a dot-separated meta line, the body text and an optional photo loaded through
 * Coil. If the entry cannot be found on reload, the activity finishes.
 */
package com.example.androidemptyproject.ui.diary

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import coil.Coil
import coil.request.ImageRequest
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.util.DiaryUiHelper
import kotlinx.coroutines.launch

class DiaryDetailActivity : AppCompatActivity() {

    private lateinit var repo: LocalDataRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diary_detail)
        repo = LocalDataRepository(this)
        // A missing extra reads as 0L, so it fails the check below and the repository is never
        // queried without an id.
        val id = intent.getLongExtra(EXTRA_DIARY_ID, 0L)
        if (id <= 0L) {
            finish()
            return
        }
        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.btn_edit).setOnClickListener {
            startActivity(WriteDiaryActivity.editIntent(this, id))
        }

        lifecycleScope.launch {
            // Loaded again on every start, so an entry edited from here shows its new text on return.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // When the entry is gone, for example after it was deleted elsewhere, the activity
                // finishes and this pass ends before any view is touched.
                val entity = repo.getDiary(id) ?: run {
                    finish()
                    return@repeatOnLifecycle
                }
                val plantName = repo.plantNameForDiary(entity.plantId)
                findViewById<TextView>(R.id.tv_title).text = entity.title
                // The day, type and mood labels always appear; the solar term and plant name are
                // added only when non-empty, all joined by " · ".
                val metaText =
                    buildString {
                        append(DiaryUiHelper.dayLabel(entity.createdAt))
                        append(" · ")
                        append(DiaryUiHelper.typeLabel(this@DiaryDetailActivity, entity.diaryType))
                        append(" · ")
                        append(DiaryUiHelper.moodLabel(this@DiaryDetailActivity, entity.mood))
                        if (entity.solarTerm.isNotEmpty()) {
                            append(" · ")
                            append(entity.solarTerm)
                        }
                        if (!plantName.isNullOrEmpty()) {
                            append(" · ")
                            append(plantName)
                        }
                    }
                findViewById<TextView>(R.id.tv_meta).text = metaText
                // An empty body shows a string resource instead of leaving the view blank.
                findViewById<TextView>(R.id.tv_content).text =
                    entity.content.ifEmpty { getString(R.string.baodian_empty_month) }

                val iv = findViewById<ImageView>(R.id.iv_photo)
                val uri = entity.imageUri
                // Visibility is set in both branches because a reload after an edit can add or
                // remove the photo; GONE also frees the photo's space.
                if (!uri.isNullOrEmpty()) {
                    iv.visibility = View.VISIBLE
                    Coil.imageLoader(iv.context).enqueue(
                        ImageRequest.Builder(iv.context).data(uri).target(iv).crossfade(true).build()
                    )
                } else {
                    iv.visibility = View.GONE
                }
            }
        }
    }

    companion object {
        private const val EXTRA_DIARY_ID = "diary_id"

        /**
         * Callers should build the intent here so the extra key matches the one onCreate reads.
         */
        fun intent(context: Context, diaryId: Long): Intent =
            Intent(context, DiaryDetailActivity::class.java).putExtra(EXTRA_DIARY_ID, diaryId)
    }
}

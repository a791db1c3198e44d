/*
 * Walks the diary feature end to end under Robolectric. It covers the notebook list, the write
 * form with its validation, single-choice chips, plant spinner and photo picking, the detail page,
 * and editing back through the same form. Activities are started by clicks and then built by hand
 * from the intent Robolectric recorded, using started, which also checks the target class. Saves
 * finish asynchronously, so the tests wait on finishing, toasts or list contents, and then read
 * the repository to confirm what was stored. The last test calls DiaryUiHelper directly for its
 * label fallbacks and local date keys.
 */
package com.example.androidemptyproject

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.TestSupport.clickById
import com.example.androidemptyproject.data.SolarTermTips
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.ui.diary.DiaryDetailActivity
import com.example.androidemptyproject.ui.diary.DiaryNotebookActivity
import com.example.androidemptyproject.ui.diary.WriteDiaryActivity
import com.example.androidemptyproject.util.DiaryUiHelper
import com.google.android.material.chip.Chip
import java.io.File
import java.util.Calendar
import java.util.GregorianCalendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DiaryTest {

    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestSupport.resetDatabase()

    /**
     * Returns the controller rather than the activity, so a caller can drive the lifecycle, as the
     * edit flow does with the detail page.
     */
    private inline fun <reified T : Activity> started(from: Activity): ActivityController<T> {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(T::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(T::class.java, intent).setup()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.save() = window.decorView.clickById(R.id.btn_save)

    /**
     * Compares against the resolved string, so the check follows the string resources.
     */
    private fun lastToast(id: Int) = assertEquals(app.getString(id), ShadowToast.getTextOfLatestToast())

    /**
     * Waits because RecyclerView binds view holders only after a layout pass, so a position may
     * have no holder right after the data changes.
     */
    private fun RecyclerView.row(position: Int): View {
        TestSupport.waitUntil { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun diaryIsRefusedThenSavedListedOpenedAndEdited() {
        val repo = LocalDataRepository(app)
        val plantId = runBlocking { repo.addPlant(PlantEntity(name = "绿萝")) }
        val notebook = Robolectric.buildActivity(DiaryNotebookActivity::class.java).setup().get()
        // On an empty database the notebook shows its empty view once the first load finishes.
        TestSupport.waitUntil { notebook.findViewById<View>(R.id.tv_empty).visibility == View.VISIBLE }

        notebook.window.decorView.clickById(R.id.fab_write)
        val write = started<WriteDiaryActivity>(notebook).get()
        val spinner = write.findViewById<Spinner>(R.id.spinner_plant)
        // Two entries means the plant has loaded. Position 0 is the no-plant entry, as
        // setSelection(0) below stores a null plantId, and position 1 is the plant.
        TestSupport.waitUntil { spinner.adapter?.count == 2 }
        // With an empty form, the title check fails first.
        write.save()
        lastToast(R.string.diary_validate_title)
        write.findViewById<EditText>(R.id.et_title).setText("新叶")
        write.findViewById<EditText>(R.id.et_content).setText("冒新芽了")
        // A title and body alone are still refused with the body message, because no plant or
        // photo is attached yet.
        write.save()
        lastToast(R.string.diary_validate_body)
        // Moods and types are single-choice groups; a short text passes once a plant is chosen.
        write.findViewById<Chip>(R.id.chip_mood_rainy).performClick()
        write.findViewById<Chip>(R.id.chip_type_bloom).performClick()
        assertFalse(write.findViewById<Chip>(R.id.chip_mood_sunny).isChecked)
        assertFalse(write.findViewById<Chip>(R.id.chip_type_grow).isChecked)
        spinner.setSelection(1)
        // A second tap while the first save is still running stores nothing more.
        val save = write.findViewById<View>(R.id.btn_save)
        // Clicking only while the button is enabled mirrors a user's second tap. The single() read
        // further down proves that only one diary was stored.
        repeat(2) { if (save.isEnabled) save.performClick() }
        TestSupport.waitUntil { write.isFinishing }
        lastToast(R.string.diary_saved_toast)

        val rv = notebook.findViewById<RecyclerView>(R.id.rv_diaries)
        // Two items: a month header at position 0, then the diary entry at position 1.
        TestSupport.waitUntil { rv.adapter!!.itemCount == 2 }
        assertEquals(app.getString(R.string.diary_stat_month, 1), notebook.text(R.id.tv_stat_month))
        assertEquals(app.getString(R.string.diary_stat_plants, 1), notebook.text(R.id.tv_stat_plants))
        // The solar term is taken from the current date, the same way the save stamps it.
        val term = SolarTermTips.currentTerm().name
        val saved = runBlocking { repo.observeDiaries().first() }.single()
        assertEquals(DiaryUiHelper.monthKey(saved.createdAt), rv.row(0).findViewById<TextView>(R.id.tv_month).text)
        // The meta line joins the day label, type, mood, solar term and plant name with " · ".
        val meta = "${DiaryUiHelper.dayLabel(saved.createdAt)} · 开花 · 下雨 · $term · 绿萝"
        assertEquals(meta, rv.row(1).findViewById<TextView>(R.id.tv_meta).text.toString())

        rv.row(1).performClick()
        val shown = started<DiaryDetailActivity>(notebook)
        val detail = shown.get()
        TestSupport.waitUntil { detail.text(R.id.tv_title) == "新叶" }
        assertEquals(meta, detail.text(R.id.tv_meta))
        assertEquals("冒新芽了", detail.text(R.id.tv_content))
        assertEquals(View.GONE, detail.findViewById<View>(R.id.iv_photo).visibility)

        // Edit: the form comes back filled; drop the plant and add a photo instead.
        detail.window.decorView.clickById(R.id.btn_edit)
        // The detail page is paused and stopped while the edit form is in front, so the later
        // restart makes it reload the edited diary.
        shown.pause().stop()
        val edit = started<WriteDiaryActivity>(detail).get()
        TestSupport.waitUntil { edit.text(R.id.et_title) == "新叶" }
        assertTrue(edit.findViewById<Chip>(R.id.chip_type_bloom).isChecked)
        assertTrue(edit.findViewById<Chip>(R.id.chip_mood_rainy).isChecked)
        assertEquals(1, edit.findViewById<Spinner>(R.id.spinner_plant).selectedItemPosition)
        edit.findViewById<EditText>(R.id.et_title).setText("新叶舒展")
        edit.findViewById<Spinner>(R.id.spinner_plant).setSelection(0)
        edit.save()
        // Dropping the plant makes the same body check fail again until a photo is added.
        lastToast(R.string.diary_validate_body)
        edit.window.decorView.clickById(R.id.box_photo)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        val pick = shadowOf(edit).nextStartedActivityForResult.intent
        // A three-byte file in the cache directory serves as the picked image, and its bytes are
        // compared against the stored copy below.
        val picture = File(edit.cacheDir, "leaf.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        edit.save()
        TestSupport.waitUntil { edit.isFinishing }
        shown.restart().start().resume()
        TestSupport.waitUntil { detail.text(R.id.tv_title) == "新叶舒展" }
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.iv_photo).visibility)

        TestSupport.waitUntil { rv.row(1).findViewById<TextView>(R.id.tv_title).text == "新叶舒展" }
        assertEquals(View.VISIBLE, rv.row(1).findViewById<View>(R.id.box_thumb).visibility)
        val edited = runBlocking { repo.observeDiaries().first() }.single()
        // Editing keeps every other field, including createdAt, mood, type and solar term. Only
        // the title, the plant (now null) and the image change.
        assertEquals(saved.copy(title = "新叶舒展", plantId = null, imageUri = edited.imageUri), edited)
        // The stored Uri points to a file holding the same bytes as the picked picture.
        assertTrue(File(Uri.parse(edited.imageUri).path!!).readBytes().contentEquals(picture.readBytes()))
        assertEquals(app.getString(R.string.diary_stat_plants, 0), notebook.text(R.id.tv_stat_plants))
        assertEquals(plantId, saved.plantId)
        assertEquals(term, saved.solarTerm)
        assertNull(saved.imageUri)
    }

    @Test
    fun cameraPhotoIsKeptWhenTheFormIsRecreatedDuringTheShot() {
        // The camera permission is granted up front, so choosing the camera goes straight to
        // launching the shot.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        TestSupport.forgetFileProviderFolders()
        val form = Robolectric.buildActivity(WriteDiaryActivity::class.java).setup()
        form.get().window.decorView.clickById(R.id.box_photo)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 0)
        // Idles the main looper so the launch posted after the dialog click runs before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        val shot = shadowOf(form.get()).nextStartedActivityForResult
        // recreate replaces the activity while the shot is outstanding. The result is then sent by
        // request code to the new instance's registry, with no data, and the photo must still
        // appear.
        form.recreate()
        form.get().activityResultRegistry.dispatchResult(shot.requestCode, Activity.RESULT_OK, null)
        assertEquals(View.VISIBLE, form.get().findViewById<View>(R.id.iv_photo).visibility)
    }

    @Test
    fun unknownTypesReadAsNotesUnknownMoodsAsSunnyAndDatesAreLocal() {
        assertEquals(app.getString(R.string.diary_type_bloom), DiaryUiHelper.typeLabel(app, "bloom"))
        assertEquals(app.getString(R.string.diary_type_note), DiaryUiHelper.typeLabel(app, "seed"))
        assertEquals(app.getString(R.string.diary_mood_rainy), DiaryUiHelper.moodLabel(app, "rainy"))
        assertEquals(app.getString(R.string.diary_mood_sunny), DiaryUiHelper.moodLabel(app, ""))
        // One minute before midnight, so any conversion away from local time could push the date
        // into another day or month.
        val lateOnMarch31 = GregorianCalendar(2024, Calendar.MARCH, 31, 23, 59).timeInMillis
        assertEquals("2024年3月" to "3月31日", DiaryUiHelper.monthKey(lateOnMarch31) to DiaryUiHelper.dayLabel(lateOnMarch31))
    }
}

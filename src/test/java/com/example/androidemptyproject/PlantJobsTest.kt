/*
 * Runs the plant screens end to end under Robolectric. Each test adds plants through
 * LocalDataRepository, opens MainActivity or a plant screen, taps views, then waits with
 * TestSupport.waitUntil until the UI shows the awaited text. It then checks the stored plants and
 * care logs. setUp must run first: it empties the database, builds a repository on the application
 * and saves a login. Robolectric only records the activities a screen starts, so the tests build
 * those screens themselves and feed their results back through the shadow.
 */
package com.example.androidemptyproject

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.TestSupport.clickById
import com.example.androidemptyproject.TestSupport.waitUntil
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.ui.diary.DiaryNotebookActivity
import com.example.androidemptyproject.ui.main.DiscoverFragment
import com.example.androidemptyproject.ui.main.HomeFragment
import com.example.androidemptyproject.ui.main.MainActivity
import com.example.androidemptyproject.ui.plant.AddPlantActivity
import com.example.androidemptyproject.ui.plant.PlantDetailActivity
import com.example.androidemptyproject.util.CareChecklistPrefs
import com.example.androidemptyproject.util.OnboardingPrefs
import com.example.androidemptyproject.util.PrivacyPrefs
import com.example.androidemptyproject.util.UserPrefs
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlantJobsTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private val day = 86_400_000L
    private lateinit var repo: LocalDataRepository

    @Before
    fun setUp() {
        // Runs before the repository is built, so the new repository opens a fresh database
        // instead of the one kept by the previous test.
        TestSupport.resetDatabase()
        repo = LocalDataRepository(RuntimeEnvironment.getApplication())
        // Every test here runs signed in. StartTest skips this step and sees the guest view on the
        // home tab.
        UserPrefs.saveLogin("token", null, "13800000000")
    }

    private fun addPlant(name: String): Long = runBlocking {
        // addedAt is set ten days back. The home test expects such a plant to be counted as due
        // for water right after it is added.
        repo.addPlant(PlantEntity(name = name, addedAt = System.currentTimeMillis() - 10 * day))
    }

    /**
     * Takes only the first emission of the care-log flow, so it reads the logs as stored at that
     * moment and returns.
     */
    private fun logTypes(id: Long) = runBlocking { repo.careLogs(id).first().map { it.type } }

    private fun startMain(): MainActivity {
        // With consent and onboarding already marked, MainActivity opens straight onto its tabs.
        // On a fresh start it shows the consent dialog and then starts onboarding, as StartTest
        // checks.
        PrivacyPrefs.markAgreed()
        OnboardingPrefs.markCompleted()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * single throws if no fragment of type F, or more than one, is attached. requireView throws if
     * that fragment has no view yet.
     */
    private inline fun <reified F : Fragment> MainActivity.tab(): View =
        supportFragmentManager.fragments.single { it is F }.requireView()

    private fun TextView.shows() = text.toString()

    /**
     * Casts to the platform AlertDialog, so it only suits dialogs of that class. The camera test
     * casts to the appcompat AlertDialog instead.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun homeWateredTakesThePlantOffTheWaterQueue() {
        val id = addPlant("绿萝")
        val main = startMain()
        val home = main.tab<HomeFragment>()
        // The water counter starts empty, and Room fills it on another thread, so the test waits
        // for "1" before reading the queue rows.
        waitUntil { home.findViewById<TextView>(R.id.tv_stat_water).shows() == "1" }
        val row = home.findViewById<LinearLayout>(R.id.section_water).getChildAt(0)

        row.clickById(R.id.tv_name)
        // nextStartedActivity pops the recorded intent, so the diary check after it sees only the
        // next start.
        assertEquals(PlantDetailActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        home.clickById(R.id.btn_open_diary)
        assertEquals(DiaryNotebookActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // The same row view is reused after the tap, so the test waits for the counter to reach
        // "0" before checking the log.
        row.clickById(R.id.btn_primary)
        waitUntil { home.findViewById<TextView>(R.id.tv_stat_water).shows() == "0" }
        assertEquals(listOf("water"), logTypes(id))
        val queue = home.findViewById<LinearLayout>(R.id.section_water)
        // After watering, the row in the water section no longer carries a primary button.
        assertNull(queue.getChildAt(0).findViewById<View>(R.id.btn_primary))
    }

    @Test
    fun addPlantRefusesABlankNameThenStoresThePlant() {
        val main = startMain()
        val home = main.tab<HomeFragment>()
        home.clickById(R.id.btn_add_plant)
        // The add form is started for a result. Its request intent is kept so the result can be
        // fed back to main at the end.
        val request = shadowOf(main).nextStartedActivityForResult
        val add = Robolectric.buildActivity(AddPlantActivity::class.java, request.intent).setup().get()
        val form = add.window.decorView

        // Submitting the blank form must show the name-required toast and leave the activity open.
        form.clickById(R.id.btn_submit)
        assertEquals(add.getString(R.string.name_required), ShadowToast.getTextOfLatestToast())
        assertFalse(add.isFinishing)

        // The expectations below show the form's rules on these inputs. The padded name is stored
        // trimmed. The first preset chip gives the tag before the typed one. A water interval of
        // 100 is stored as 60, and a fertilize interval of 0 is stored as 1. The liquid-feed
        // interval keeps 14.
        add.findViewById<EditText>(R.id.et_name).setText(" 月季 ")
        add.findViewById<ViewGroup>(R.id.chip_presets).getChildAt(0).performClick()
        add.findViewById<EditText>(R.id.et_tag).setText("爬藤")
        form.clickById(R.id.btn_add_tag)
        add.findViewById<LinearLayout>(R.id.light_row).getChildAt(0).performClick()
        add.findViewById<EditText>(R.id.et_water_interval).setText("100")
        add.findViewById<EditText>(R.id.et_fertilize_interval).setText("0")
        // A second tap while the first save is still running stores nothing more.
        val submit = add.findViewById<View>(R.id.btn_submit)
        repeat(2) { if (submit.isEnabled) submit.performClick() }
        waitUntil { add.isFinishing }

        val plant = runBlocking { repo.allPlants() }.single()
        assertEquals(listOf("月季", "阳台,爬藤", "full_sun"), listOf(plant.name, plant.tags, plant.lightNeed))
        assertEquals(listOf(60, 14, 1), listOf(plant.waterIntervalDays, plant.liquidFeedIntervalDays, plant.fertilizeIntervalDays))
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        // Robolectric does not deliver the form's result by itself. Feeding RESULT_OK to main is
        // what makes the home tab show its schedule content.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        waitUntil { home.findViewById<View>(R.id.content_schedule).visibility == View.VISIBLE }
    }

    @Test
    fun cameraCoverIsKeptWhenTheFormIsRecreatedDuringTheShot() {
        // The permission is granted up front so the camera choice can start capturing without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // FileProvider caches its folders from the first test that used it, and each test has its
        // own files directory. Clearing the cache lets the capture file land in this test's
        // folder.
        TestSupport.forgetFileProviderFolders()
        val form = Robolectric.buildActivity(AddPlantActivity::class.java).setup()
        // Item 1 of the chooser dialog starts the capture for a result.
        form.get().window.decorView.clickById(R.id.box_avatar)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 1, 0)
        val shot = shadowOf(form.get()).nextStartedActivityForResult
        // The form is rebuilt while the capture is pending. The result is then dispatched to the
        // new instance under the old request code. A cover is stored only if the form still knows
        // where the shot was written.
        form.recreate()
        form.get().activityResultRegistry.dispatchResult(shot.requestCode, Activity.RESULT_OK, null)
        form.get().findViewById<EditText>(R.id.et_name).setText("月季")
        form.get().window.decorView.clickById(R.id.btn_submit)
        waitUntil { form.get().isFinishing }
        assertNotNull(runBlocking { repo.allPlants() }.single().coverUri)
    }

    @Test
    fun checklistRowWatersOnePlantAndBatchWatersAll() {
        val main = startMain()
        // The Discover page is opened before any plant exists, so it must show its empty state
        // first. It must then pick up the two plants added afterwards without being reopened.
        main.openTab(R.id.tab_discover)
        val page = main.tab<DiscoverFragment>()
        waitUntil { page.findViewById<View>(R.id.empty_plants).visibility == View.VISIBLE }
        val ids = mapOf("绿萝" to addPlant("绿萝"), "月季" to addPlant("月季"))
        val rv = page.findViewById<RecyclerView>(R.id.rv_plants)
        val progress = page.findViewById<TextView>(R.id.tv_checklist_progress)
        val total = page.findViewById<TextView>(R.id.tv_stat_total)
        waitUntil { rv.childCount == 2 && progress.shows() == "今日已勾选 0 / 2" && total.shows() == "2" }

        // Of the two names, only one contains the searched character, so the adapter keeps one
        // item.
        page.findViewById<EditText>(R.id.et_search).setText("月")
        assertEquals(1, rv.adapter!!.itemCount)
        page.findViewById<EditText>(R.id.et_search).setText("")
        waitUntil { rv.childCount == 2 }

        val row = rv.getChildAt(0)
        // The row order is not fixed, so the plant's id is looked up by the name the row shows.
        val id = ids.getValue(row.findViewById<TextView>(R.id.tv_name).shows())
        // Ticking a row updates the progress text and the checklist prefs at once. The water log
        // is written in the background, hence the wait.
        row.findViewById<CheckBox>(R.id.cb_done).performClick()
        assertEquals("今日已勾选 1 / 2", progress.shows())
        assertTrue(CareChecklistPrefs.isChecked(id))
        waitUntil { logTypes(id) == listOf("water") }

        page.clickById(R.id.btn_batch_water)
        waitUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.care_batch_water_done) }
        // Batch watering also waters the plant that was already ticked. Its log count reaches 2,
        // while the other plant's reaches 1.
        assertEquals(listOf(2, 1), ids.values.map { logTypes(it).size }.sortedDescending())
    }

    @Test
    fun detailRecordsCareAndStatusThenDeletesALogAndThePlant() {
        val id = addPlant("绿萝")
        val detail = Robolectric.buildActivity(PlantDetailActivity::class.java,
            PlantDetailActivity.intent(RuntimeEnvironment.getApplication(), id)).setup().get()
        val screen = detail.window.decorView
        val count = detail.findViewById<TextView>(R.id.tv_log_count)
        val planWater = detail.findViewById<TextView>(R.id.tv_plan_water)
        // A plant with no logs shows zero entries and is planned for watering today.
        waitUntil { count.shows() == "共 0 条" && planWater.shows() == "今天浇水" }

        screen.clickById(R.id.btn_water)
        waitUntil {
            count.shows() == "共 1 条" && planWater.shows().startsWith("下次浇水") &&
                detail.findViewById<View>(R.id.overlay_success).isShown
        }
        assertEquals("已记录浇水", detail.findViewById<TextView>(R.id.tv_success_msg).shows())
        screen.clickById(R.id.btn_prune)
        waitUntil { count.shows() == "共 2 条" }

        // Two growth updates: the card compares with the newer one.
        for ((pick, logs) in listOf(0 to 3, 4 to 4)) {
            screen.clickById(R.id.btn_update_growth)
            // Each menu choice adds one log, so the counts go from 2 to 3, then 4.
            latestAlert().listView.performItemClick(null, pick, 0)
            waitUntil { count.shows() == "共 $logs 条" }
        }
        waitUntil { detail.findViewById<TextView>(R.id.tv_growth_compare).shows() == "上次成长记录：开花" }

        screen.clickById(R.id.btn_status)
        val sheet = (ShadowDialog.getLatestDialog() as BottomSheetDialog).window!!.decorView
        sheet.clickById(R.id.btn_save)
        // Saving the status without a photo only shows the photo-required toast and adds no log.
        assertEquals(detail.getString(R.string.photo_required), ShadowToast.getTextOfLatestToast())
        sheet.clickById(R.id.box_photo)
        // Item 0 of the photo chooser starts a pick for a result. A small file in the cache is
        // returned as its file Uri.
        latestAlert().listView.performItemClick(null, 0, 0)
        val picked = File(detail.cacheDir, "leaf.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(detail).receiveResult(shadowOf(detail).nextStartedActivityForResult.intent,
            Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        sheet.findViewById<RadioButton>(R.id.rb_sick).isChecked = true
        sheet.clickById(R.id.btn_save)
        waitUntil { count.shows() == "共 5 条" }
        assertEquals("sick", runBlocking { repo.getPlant(id)!!.status })
        // The test expects the newest log first in careLogs. That newest log is the status entry,
        // and it keeps the picked file's Uri.
        assertTrue(runBlocking { repo.careLogs(id).first() }.first().imageUri!!.startsWith("file:"))

        // Deleting the top row of the log list lowers the count from 5 to 4.
        detail.findViewById<RecyclerView>(R.id.rv_logs).getChildAt(0).clickById(R.id.btn_delete)
        waitUntil { count.shows() == "共 4 条" }

        screen.clickById(R.id.btn_more)
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Robolectric does not show the popup, so the listener of item 0 is called directly. The
        // confirm dialog's positive button then deletes the plant, and its logs go with it.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(0))
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { detail.isFinishing }
        assertNull(runBlocking { repo.getPlant(id) })
        assertEquals(emptyList<String>(), logTypes(id))
    }
}

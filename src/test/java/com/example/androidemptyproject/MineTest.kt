package com.example.androidemptyproject

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.androidemptyproject.TestSupport.clickById
import com.example.androidemptyproject.data.MineLevelHelper
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.ui.login.LoginActivity
import com.example.androidemptyproject.ui.main.MainActivity
import com.example.androidemptyproject.ui.main.MineFragment
import com.example.androidemptyproject.ui.mine.MineSettingsActivity
import com.example.androidemptyproject.ui.webview.WebViewActivity
import com.example.androidemptyproject.util.FeaturePrefs
import com.example.androidemptyproject.util.MMKVStore
import com.example.androidemptyproject.util.OnboardingPrefs
import com.example.androidemptyproject.util.PrivacyPrefs
import com.example.androidemptyproject.util.UserPrefs
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MineTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestSupport.resetDatabase()
        PrivacyPrefs.markAgreed()
        OnboardingPrefs.markCompleted()
        // Arguments are a token, null and the phone number, which the header shows masked.
        UserPrefs.saveLogin("token", null, "13800000000")
    }

    private fun mineView(main: MainActivity): View {
        main.openTab(R.id.tab_mine)
        // single fails if there is no MineFragment or more than one, so the view read is that of
        // the one mine tab.
        return main.supportFragmentManager.fragments.single { it is MineFragment }.requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Each stat tile is a container whose value sits in tv_stat_value.
     */
    private fun View.stat(tile: Int) = findViewById<View>(tile).text(R.id.tv_stat_value)

    private inline fun <reified T : Activity> started(from: Activity): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(T::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    @Test
    fun loggedInUserSeesHeaderAndCareTilesAndChecksInOncePerDay() {
        val repo = LocalDataRepository(app)
        runBlocking {
            // The two plants differ in age, status and watering interval, so the tile counts
            // awaited below come to 1 each rather than to the plant total.
            repo.addPlant(PlantEntity(name = "绿萝", addedAt = System.currentTimeMillis() - 60L * 86_400_000L, waterIntervalDays = 1))
            repo.addPlant(PlantEntity(name = "月季", status = "sick", waterIntervalDays = 30))
        }
        val mine = mineView(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        assertEquals("138****0000", mine.text(R.id.tv_nickname))
        assertEquals("Lv.1", mine.text(R.id.tv_level))
        // The tiles fill in asynchronously, so the test waits for them instead of reading them at
        // once.
        TestSupport.waitUntil { mine.stat(R.id.stat_plants) == "1" && mine.stat(R.id.stat_streak) == "1" }

        mine.clickById(R.id.btn_checkin)
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        // The sheet's subtitle shows the streak: 0 before checking in and 1 right after, without
        // reopening the sheet.
        assertEquals(app.getString(R.string.mine_checkin_dialog_sub, 0), sheet.text(R.id.tv_dialog_sub))
        sheet.clickById(R.id.btn_dialog_checkin)
        assertEquals(app.getString(R.string.mine_checkin_success, 1), ShadowToast.getTextOfLatestToast())
        assertEquals(app.getString(R.string.mine_checkin_dialog_sub, 1), sheet.text(R.id.tv_dialog_sub))
        val days = sheet.findViewById<LinearLayout>(R.id.checkin_days_row)
        assertEquals(7, days.childCount)
        val marked = (0 until 7).map { days.getChildAt(it).findViewById<View>(R.id.iv_checked).visibility == View.VISIBLE }
        // The row covers seven days, oldest first. Only the last one, today, is marked after the
        // first check-in.
        assertEquals(List(6) { false } + true, marked)
        assertEquals(app.getString(R.string.mine_checkin_today_done), sheet.text(R.id.btn_dialog_checkin))
        assertFalse(sheet.findViewById<View>(R.id.btn_dialog_checkin).isEnabled)
        assertEquals(app.getString(R.string.mine_checkin_streak, 1), mine.text(R.id.tv_checkin_streak))
        assertFalse(mine.findViewById<View>(R.id.btn_checkin).isEnabled)

        // A second tap the same day counts nothing.
        sheet.clickById(R.id.btn_dialog_checkin)
        // The streak stays at 1, and the toast count stays at one, so the repeated tap shows no
        // new toast.
        assertEquals(1, FeaturePrefs.getCheckInStreak())
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun settingsOpenThePolicyPageAndLogOutBackToTheGuestTab() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val mine = mineView(main)
        mine.clickById(R.id.btn_settings)
        val settings = started<MineSettingsActivity>(main)
        settings.window.decorView.clickById(R.id.row_privacy)
        val web = started<WebViewActivity>(settings)
        assertEquals(app.getString(R.string.privacy_policy_title), web.findViewById<TextView>(R.id.tv_title).text)
        // The privacy row opens the web page with the policy title, and its URL ends in /privacy.
        assertTrue(shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl.endsWith("/privacy"))
        web.window.decorView.clickById(R.id.btn_back)
        assertTrue(web.isFinishing)

        settings.window.decorView.clickById(R.id.row_logout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.waitUntil { settings.isFinishing }
        assertFalse(UserPrefs.isLoggedIn())
        // Logging out clears only the login, and the privacy and onboarding flags stay set.
        assertTrue(PrivacyPrefs.isAgreed() && OnboardingPrefs.isCompleted())

        // Pausing and resuming makes the mine tab reread the login state and switch to the guest
        // view.
        controller.pause().resume()
        assertEquals(app.getString(R.string.mine_not_logged_in), mine.text(R.id.tv_nickname))
        assertEquals("Lv.-", mine.text(R.id.tv_level))
        assertEquals(View.GONE, mine.findViewById<View>(R.id.mine_stats_card).visibility)
        // A guest's check-in goes to login; the care entry opens the 宝典 tab.
        mine.clickById(R.id.btn_checkin)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component!!.className)
        mine.clickById(R.id.quick_care)
        assertTrue(main.findViewById<View>(R.id.tab_category).isSelected)
    }

    /**
     * Builds a key like the ones FeaturePrefs stores: the year and day of year without padding.
     * For example, February 1 is "<year>-32".
     */
    private fun dayKey(daysAgo: Int): String {
        val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -daysAgo) }
        return "${c.get(Calendar.YEAR)}-${c.get(Calendar.DAY_OF_YEAR)}"
    }

    @Test
    fun streakGrowsFromYesterdayStaysTheSameDayAndRestartsAfterAGap() {
        // A last check-in of yesterday with a streak of 4 means today's check-in extends the
        // streak to 5. A second call on the same day returns 5 again.
        MMKVStore.putString("last_checkin_day", dayKey(1))
        MMKVStore.putInt("checkin_streak", 4)
        MMKVStore.putString("checkin_history", dayKey(1))
        assertFalse(FeaturePrefs.isCheckedInToday())
        assertEquals(5, FeaturePrefs.performCheckIn())
        assertEquals(5, FeaturePrefs.performCheckIn())
        assertEquals(5, FeaturePrefs.getCheckInStreak())
        val week = FeaturePrefs.recentCheckInStatus(7)
        // The history holds yesterday and today, so the seven-day window, oldest first, ends with
        // two checked days.
        assertEquals(List(5) { false } + listOf(true, true), week.map { it.checked })
        assertEquals(listOf(dayKey(6), dayKey(0)), listOf(week.first().dayKey, week.last().dayKey))
        assertTrue(week.last().isToday)

        // With the last check-in two days ago, the gap resets the streak to 1.
        MMKVStore.putString("last_checkin_day", dayKey(2))
        assertEquals(1, FeaturePrefs.performCheckIn())
    }

    @Test
    fun historyKeepsTheNewestSixtyDaysByYearThenDayNumber() {
        // As plain strings 2000-10 sorts below 2000-5; by day alone 1999-300 looks newest.
        val seeded = listOf("1999-300") + (5..64).map { "2000-$it" }
        MMKVStore.putString("checkin_history", seeded.joinToString("\u0001"))
        FeaturePrefs.performCheckIn()
        // Read back as a set, so the check ignores the order the history is stored in.
        val kept = MMKVStore.getString("checkin_history").split("\u0001").toSet()
        assertEquals(60, kept.size)
        assertTrue(kept.containsAll(listOf(dayKey(0), "2000-6", "2000-10", "2000-64")))
        assertFalse("1999-300" in kept || "2000-5" in kept)
    }

    @Test
    fun levelAddsStreakWeeksPlantFivesAndCareFifteensUpToNinetyNine() {
        // Consistent with 1 + streak/7 + plants/5 + care/15 in whole numbers, capped at 99. (6, 4,
        // 14) gives 1, (7, 5, 15) gives 4, and a streak of 1400 gives 201, which is capped to 99.
        assertEquals(1, MineLevelHelper.computeLevel(6, 4, 14))
        assertEquals(4, MineLevelHelper.computeLevel(7, 5, 15))
        assertEquals(99, MineLevelHelper.computeLevel(7 * 200, 0, 0))
        // The plant bonus raises the level, but the next level still comes with the next streak week.
        assertEquals(4, MineLevelHelper.daysToNextLevel(10, 5, 0))
    }
}

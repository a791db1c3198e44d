/*
 * Drives the 宝典 screens of MainActivity and ArticleDetailActivity under Robolectric against a
 * StandInServer whose base URL is passed to NetworkManager before each test. setUp resets the
 * database and NetworkManager and marks privacy and onboarding as done, so each test starts as a
 * user past those steps. tearDown shuts the server down. The texts and click helpers find views by
 * their visible text, so the assertions depend on the text and order of what the server returns
 * rather than on view ids. Content loads asynchronously, so every check on loaded views goes
 * through waitUntil.
 */
package com.example.androidemptyproject

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.androidemptyproject.TestSupport.waitUntil
import com.example.androidemptyproject.net.http.NetworkManager
import com.example.androidemptyproject.standin.StandInServer
import com.example.androidemptyproject.ui.main.ArticleDetailActivity
import com.example.androidemptyproject.ui.main.MainActivity
import com.example.androidemptyproject.util.OnboardingPrefs
import com.example.androidemptyproject.util.PrivacyPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BaodianTest {
    /**
     * The sms callback drops every code, because these tests never log in.
     */
    private val server = StandInServer(sms = { _, _ -> })

    @Before
    fun setUp() {
        TestSupport.resetDatabase()
        // NetworkManager is reset before init so this test's base URL is used. init gets the URL
        // that start returns, so the server is already running before any request.
        NetworkManager.resetForTest()
        NetworkManager.init(RuntimeEnvironment.getApplication(), baseUrl = server.start())
        PrivacyPrefs.markAgreed()
        OnboardingPrefs.markCompleted()
    }

    @After
    fun tearDown() = server.shutdown()

    /** Texts of the TextViews below [root], in order. */
    private fun texts(root: View): List<String> = when (root) {
        is TextView -> listOf(root.text.toString())
        is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Searches depth-first in child order for the first TextView whose text matches exactly. It
     * then climbs the parents to the nearest clickable view, because a label usually sits inside a
     * clickable row or chip. It throws an error naming the text when nothing matches.
     */
    private fun click(root: View, text: String) {
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var view = find(root) ?: error("no \"$text\"")
        while (!view.isClickable) view = view.parent as View
        view.performClick()
    }

    @Test
    fun modulesCategoriesArticleAndCalendar() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.openBaodianModule("care")
        val content = main.findViewById<LinearLayout>(R.id.sections_container)
        // Waits until the care module's articles have loaded before reading the module row and the
        // section host.
        waitUntil { texts(content).contains("月季春季修剪要点") }
        assertEquals(listOf("养护", "百科", "花历", "菜历"), texts(main.findViewById(R.id.module_row)))
        // Categories are grouped under their parent type's label, in the labels' order.
        assertEquals(
            listOf("木本花卉", "月季", "绣球", "观叶植物", "绿萝", "多肉植物", "多肉通用", "其它", "阳台小贴士"),
            texts(main.findViewById(R.id.sections_host)),
        )

        // Tapping a category chip replaces the content with that category's articles. Each article
        // shows as a title followed by its summary, which is why the list holds exactly two texts.
        click(main.findViewById(R.id.sections_host), "绿萝")
        waitUntil { texts(content) == listOf("绿萝叶子发黄怎么办", "多半是浇水太勤或光照不足。") }
        click(content, "绿萝叶子发黄怎么办")
        // Under Robolectric the click only records the intent, so the detail activity is built
        // from that intent by hand.
        val started = shadowOf(main).nextStartedActivity
        val detail = Robolectric.buildActivity(ArticleDetailActivity::class.java, started).setup().get()
        waitUntil { detail.findViewById<TextView>(R.id.tv_title).text.toString() == "绿萝叶子发黄怎么办" }
        // The article body is read from the last loadDataWithBaseURL call. The check covers both
        // the server text and the page's inline background style.
        val page = shadowOf(detail.findViewById<WebView>(R.id.web_content)).lastLoadDataWithBaseURL.data
        assertTrue(page.contains("先摸盆土") && page.contains("background:#F0F4F0"))

        // tv_month opens a list dialog, and clicking position 3 picks its fourth entry. The region
        // chip then narrows the calendar before the content is read.
        main.openBaodianModule("veg_calendar")
        main.findViewById<View>(R.id.tv_month).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 3, 3)
        click(main.findViewById(R.id.region_chip_row), "华南")
        waitUntil { texts(content).contains("豇豆播种") }
        // Stage headings and their items come in one flat list: heading, then its items, then the
        // next heading.
        assertEquals(listOf("播种", "豇豆播种", "定植", "姜种下地", "收获 / 养护", "春萝卜"), texts(content))
        assertTrue(main.findViewById<TextView>(R.id.tv_climate).text.contains("广东"))
    }

    @Test
    fun failuresShowTheirMessage() {
        // Id 999 is unknown to the server, so the detail page shows the server's not-found message
        // in tv_error instead of content.
        val missing = Robolectric.buildActivity(
            ArticleDetailActivity::class.java,
            android.content.Intent().putExtra("article_id", 999),
        ).setup().get()
        waitUntil { missing.findViewById<TextView>(R.id.tv_error).text.toString() == "文章不存在" }

        // The server is stopped before the category tab loads, so its request fails at the
        // connection and the network-failure text is shown.
        server.shutdown()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.openTab(R.id.tab_category)
        val error = main.findViewById<TextView>(R.id.tv_error)
        waitUntil { error.visibility == View.VISIBLE }
        assertEquals("网络连接失败，请检查网络后重试", error.text.toString())
    }
}

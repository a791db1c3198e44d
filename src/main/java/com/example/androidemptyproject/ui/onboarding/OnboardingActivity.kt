/*
 * Runs a swipeable introduction and records when the user has finished it. A ViewPager2 shows the
 * pages through OnboardingPagerAdapter. A page-change callback redraws the dot indicator and
 * changes the next button's label on the last page. Next advances one page, or finishes from the
 * last page; skip and system back finish at once. Every exit goes through complete(), which marks
 * onboarding done, returns RESULT_OK and closes the activity.
 */
package com.example.androidemptyproject.ui.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import com.example.androidemptyproject.R
import com.example.androidemptyproject.util.OnboardingPrefs
import com.example.androidemptyproject.util.SystemBars
import kotlin.math.roundToInt

class OnboardingActivity : AppCompatActivity() {

    /**
     * List order is display order. The adapter, the dot count and the last-page checks all size
     * themselves from this list.
     */
    private val pages = listOf(
        OnboardingPage(R.drawable.img_onboard_diary, R.string.onboarding_title_diary, R.string.onboarding_sub_diary),
        OnboardingPage(R.drawable.img_onboard_guide, R.string.onboarding_title_guide, R.string.onboarding_sub_guide),
        OnboardingPage(R.drawable.img_onboard_garden, R.string.onboarding_title_plants, R.string.onboarding_sub_plants)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_onboarding)

        val pager = findViewById<ViewPager2>(R.id.pager)
        val dotsRow = findViewById<LinearLayout>(R.id.dots_row)
        val btnNext = findViewById<TextView>(R.id.btn_next)
        val btnSkip = findViewById<TextView>(R.id.btn_skip)

        SystemBars.applySystemBarInsets(btnSkip, lockLeft = true, lockBottom = true)
        btnSkip.setOnClickListener { complete() }

        pager.adapter = OnboardingPagerAdapter(pages)
        // Draws the first set of dots for the pager's current item, so the indicator is filled
        // before any page change.
        buildDots(dotsRow, pager.currentItem)

        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                buildDots(dotsRow, position)
                btnNext.text = getString(
                    if (position == pages.lastIndex) R.string.onboarding_start else R.string.onboarding_next
                )
            }
        })

        btnNext.setOnClickListener {
            val current = pager.currentItem
            // With three pages, lastIndex is 2. From page 0 or 1 this advances, and from page 2 it
            // completes.
            if (current < pages.lastIndex) {
                pager.currentItem = current + 1
            } else {
                complete()
            }
        }

        // Back never returns to an earlier page. It acts like skip and completes onboarding.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                complete()
            }
        })
    }

    /**
     * Rebuilds the whole indicator on each call. It adds one 8dp square per page with a 4dp end
     * gap, and the selected index gets the selected drawable.
     */
    private fun buildDots(row: LinearLayout, selected: Int) {
        row.removeAllViews()
        val size = dp(8)
        val gap = dp(4)
        for (i in pages.indices) {
            val dot = View(this)
            val lp = LinearLayout.LayoutParams(size, size)
            lp.marginEnd = gap
            dot.layoutParams = lp
            dot.background = ContextCompat.getDrawable(
                this,
                if (i == selected) R.drawable.bg_chip_selected else R.drawable.bg_chip_outline
            )
            row.addView(dot)
        }
    }

    private fun complete() {
        OnboardingPrefs.markCompleted()
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Converts dp to pixels, rounding to the nearest value. At density 2.75, 8dp gives 22px and
     * 4dp gives 11px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).roundToInt()

    companion object {
        fun createIntent(ctx: Context): Intent =
            Intent(ctx, OnboardingActivity::class.java)
    }
}

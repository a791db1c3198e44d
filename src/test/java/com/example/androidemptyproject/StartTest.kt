/*
 * Checks the first launch under Robolectric. A fresh MainActivity shows the consent dialog, and
 * agreeing starts onboarding. Onboarding finishes after three taps on next, and each bottom tab
 * then shows exactly one fragment. Refusing consent closes the app instead. Prefs persist within a
 * test, so a second MainActivity in the same test starts nothing.
 */
package com.example.androidemptyproject

import android.view.View
import android.widget.TextView
import com.example.androidemptyproject.TestSupport.clickById
import com.example.androidemptyproject.ui.main.HomeFragment
import com.example.androidemptyproject.ui.main.MainActivity
import com.example.androidemptyproject.ui.onboarding.OnboardingActivity
import com.example.androidemptyproject.util.OnboardingPrefs
import com.example.androidemptyproject.util.PrivacyPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun setUp() = TestSupport.resetDatabase()

    @Test
    fun freshInstallAsksConsentThenOnboardsThenSwitchesTabs() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Agreeing both records consent and starts onboarding, which the next lines read from the
        // shadow.
        ShadowDialog.getLatestDialog().window!!.decorView.clickById(R.id.btn_agree)
        assertTrue(PrivacyPrefs.isAgreed())

        val onboarding = shadowOf(main).nextStartedActivity
        assertEquals(OnboardingActivity::class.java.name, onboarding.component!!.className)
        val pages = Robolectric.buildActivity(OnboardingActivity::class.java, onboarding).setup().get()
        val next = pages.findViewById<TextView>(R.id.btn_next)
        // After two taps the last page's button reads as the start label. The third tap finishes
        // onboarding and only then marks it completed.
        pages.window.decorView.clickById(R.id.btn_next)
        pages.window.decorView.clickById(R.id.btn_next)
        assertEquals(pages.getString(R.string.onboarding_start), next.text.toString())
        assertFalse(OnboardingPrefs.isCompleted())
        pages.window.decorView.clickById(R.id.btn_next)
        assertTrue(pages.isFinishing)
        assertTrue(OnboardingPrefs.isCompleted())

        // The list ends on home, so after the loop the single visible fragment is HomeFragment.
        for (tab in listOf(R.id.tab_discover, R.id.tab_category, R.id.tab_mine, R.id.tab_home)) {
            main.openTab(tab)
            val shown = main.supportFragmentManager.fragments.filter { it.isVisible }
            assertEquals(1, shown.size)
            assertTrue(main.findViewById<View>(tab).isSelected)
        }
        val home = main.supportFragmentManager.fragments.single { it.isVisible } as HomeFragment
        val root = home.requireView()
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.content_guest).visibility)
        // While signed out, the water counter shows a dash instead of a number.
        assertEquals("—", root.findViewById<TextView>(R.id.tv_stat_water).text.toString())

        // A second start asks nothing again.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With consent and onboarding stored earlier in this test, the second start opens neither.
        assertNull(shadowOf(again).nextStartedActivity)
    }

    @Test
    fun refusingConsentClosesTheApp() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Refusing consent finishes the activity and leaves consent unrecorded.
        ShadowDialog.getLatestDialog().window!!.decorView.clickById(R.id.btn_disagree)
        assertTrue(main.isFinishing)
        assertFalse(PrivacyPrefs.isAgreed())
    }
}

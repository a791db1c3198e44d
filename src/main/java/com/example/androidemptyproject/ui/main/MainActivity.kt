package com.example.androidemptyproject.ui.main

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.example.androidemptyproject.R
import com.example.androidemptyproject.config.AppConfig
import com.example.androidemptyproject.ui.onboarding.OnboardingActivity
import com.example.androidemptyproject.ui.webview.WebViewActivity
import com.example.androidemptyproject.ui.widget.BottomNavTabView
import com.example.androidemptyproject.util.OnboardingPrefs
import com.example.androidemptyproject.util.PrivacyPrefs
import com.example.androidemptyproject.util.SystemBars

/**
 * 启动页与四个 Tab（首页、我的植物、宝典、我的）的宿主。首次启动先征得隐私同意，再进入引导页。
 */
class MainActivity : AppCompatActivity() {

    private class Tab(val id: Int, val icon: Int, val label: Int, val create: () -> Fragment)

    private val tabs = listOf(
        Tab(R.id.tab_home, R.drawable.ic_tab_home, R.string.tab_home) { HomeFragment() },
        Tab(R.id.tab_discover, R.drawable.ic_tab_discover, R.string.tab_discover) { DiscoverFragment() },
        Tab(R.id.tab_category, R.drawable.ic_tab_category, R.string.tab_category) { CategoryFragment() },
        Tab(R.id.tab_mine, R.drawable.ic_tab_mine, R.string.tab_mine) { MineFragment() },
    )
    private var currentTab = R.id.tab_home

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_main)
        SystemBars.applySystemBarInsets(findViewById(R.id.root))

        val row = findViewById<LinearLayout>(R.id.bottom_nav_row)
        for (tab in tabs) {
            val item = BottomNavTabView(this).apply {
                id = tab.id
                bind(tab.icon, getString(tab.label))
                setOnClickListener { openTab(tab.id) }
            }
            row.addView(item, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        }
        openTab(savedInstanceState?.getInt(KEY_TAB, R.id.tab_home) ?: R.id.tab_home)

        if (PrivacyPrefs.isAgreed()) showOnboardingIfNeeded() else showPrivacyGuide()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TAB, currentTab)
    }

    /** 切换到 [tabId]（R.id.tab_home / tab_discover / tab_category / tab_mine）对应的页面。 */
    fun openTab(tabId: Int) {
        val fm = supportFragmentManager
        val tx = fm.beginTransaction()
        for (tab in tabs) {
            val existing = fm.findFragmentByTag(tag(tab.id))
            when {
                tab.id == tabId && existing == null ->
                    tx.add(R.id.fragment_container, tab.create(), tag(tab.id))
                tab.id == tabId -> tx.show(existing!!)
                existing != null -> tx.hide(existing)
            }
            findViewById<View>(tab.id)?.isSelected = tab.id == tabId
        }
        tx.commitNow()
        currentTab = tabId
    }

    /** 切到宝典 Tab 并选中编码为 [code] 的模块（如 "care"）。 */
    fun openBaodianModule(code: String) {
        openTab(R.id.tab_category)
        (supportFragmentManager.findFragmentByTag(tag(R.id.tab_category)) as CategoryFragment)
            .selectModule(code)
    }

    private fun tag(tabId: Int) = "tab_$tabId"

    private fun showPrivacyGuide() {
        val view = layoutInflater.inflate(R.layout.dialog_privacy_guide, null)
        val dialog = AlertDialog.Builder(this).setView(view).setCancelable(false).create()
        view.findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener {
            WebViewActivity.start(this, AppConfig.PRIVACY_POLICY_URL, getString(R.string.privacy_policy_title))
        }
        view.findViewById<TextView>(R.id.tv_user_agreement).setOnClickListener {
            WebViewActivity.start(this, AppConfig.USER_AGREEMENT_URL, getString(R.string.user_agreement_title))
        }
        view.findViewById<TextView>(R.id.btn_agree).setOnClickListener {
            PrivacyPrefs.markAgreed()
            dialog.dismiss()
            showOnboardingIfNeeded()
        }
        // 不同意则无法使用，直接退出。
        view.findViewById<TextView>(R.id.btn_disagree).setOnClickListener {
            dialog.dismiss()
            finish()
        }
        dialog.show()
    }

    private fun showOnboardingIfNeeded() {
        if (!OnboardingPrefs.isCompleted()) startActivity(OnboardingActivity.createIntent(this))
    }

    private companion object {
        const val KEY_TAB = "current_tab"
    }
}

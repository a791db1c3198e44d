/*
 * Builds the settings screen. Two rows open fixed legal pages in WebViewActivity, and a logout row
 * appears only when UserPrefs reports a signed-in user. Logout asks for confirmation first.
 * Confirming clears UserPrefs, shows a toast and closes the screen.
 */
package com.example.androidemptyproject.ui.mine

import android.widget.TextView
import android.widget.Toast
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.androidemptyproject.R
import com.example.androidemptyproject.ui.webview.WebViewActivity
import com.example.androidemptyproject.util.SystemBars
import com.example.androidemptyproject.util.UserPrefs

/** 设置：法律说明、退出登录。 */
class MineSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_mine_settings)

        val back = findViewById<View>(R.id.btn_back)
        SystemBars.applySystemBarInsets(back, lockLeft = true, lockBottom = true)
        back.setOnClickListener { finish() }

        // Each legal row passes a fixed URL and a localized title string to WebViewActivity.start.
        findViewById<TextView>(R.id.row_privacy).setOnClickListener {
            WebViewActivity.start(
                this,
                "https://app.legal.example/agreement/APP_ID/privacy",
                getString(R.string.privacy_policy_title)
            )
        }
        findViewById<TextView>(R.id.row_agreement).setOnClickListener {
            WebViewActivity.start(
                this,
                "https://app.legal.example/agreement/APP_ID/user",
                getString(R.string.user_agreement_title)
            )
        }

        val logoutDivider = findViewById<View>(R.id.divider_logout)
        val logoutRow = findViewById<TextView>(R.id.row_logout)
        // Login state is read once, in onCreate. If it changes while this screen stays open, the
        // divider and row keep their old visibility until the activity is recreated.
        val logged = UserPrefs.isLoggedIn()
        logoutDivider.visibility = if (logged) View.VISIBLE else View.GONE
        logoutRow.visibility = if (logged) View.VISIBLE else View.GONE
        logoutRow.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.mine_logout_confirm_title)
                .setMessage(R.string.mine_logout_confirm_message)
                .setPositiveButton(R.string.common_confirm) { _, _ ->
                    UserPrefs.clear()
                    // This runs only on the positive button. The negative button has a null
                    // listener, so cancelling just dismisses the dialog and leaves the user data
                    // in place.
                    Toast.makeText(this, R.string.mine_logout_done, Toast.LENGTH_SHORT).show()
                    finish()
                }
                .setNegativeButton(R.string.common_cancel, null)
                .show()
        }
    }
}

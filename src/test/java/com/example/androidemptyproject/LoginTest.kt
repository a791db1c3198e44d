/*
 * Drives LoginActivity's SMS-code login against a StandInServer. The server's sms callback records
 * each issued code by phone number, so the test can use the code a user would receive. Input is
 * checked in order, phone, then code, then the privacy box, and each gap is refused with a toast.
 * A wrong code is then rejected by the server, and the issued code logs in. Success finishes the
 * activity with RESULT_OK and a success extra and stores an access token, and MainActivity's mine
 * tab then shows the masked phone.
 */
package com.example.androidemptyproject

import android.app.Activity
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.example.androidemptyproject.TestSupport.clickById
import com.example.androidemptyproject.TestSupport.waitUntil
import com.example.androidemptyproject.net.http.NetworkManager
import com.example.androidemptyproject.standin.StandInServer
import com.example.androidemptyproject.ui.login.LoginActivity
import com.example.androidemptyproject.ui.main.MainActivity
import com.example.androidemptyproject.util.OnboardingPrefs
import com.example.androidemptyproject.util.PrivacyPrefs
import com.example.androidemptyproject.util.UserPrefs
import org.junit.After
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val sms = HashMap<String, String>()
    /**
     * Each code the server sends is written into the sms map under its phone number.
     */
    private val server = StandInServer(sms = { phone, code -> sms[phone] = code })

    @Before
    fun setUp() {
        TestSupport.resetDatabase()
        NetworkManager.resetForTest()
        NetworkManager.init(RuntimeEnvironment.getApplication(), baseUrl = server.start())
    }

    @After
    fun tearDown() = server.shutdown()

    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    @Test
    fun wrongCodeIsRefusedAndTheIssuedCodeLogsIn() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val root = login.window.decorView
        val phone = root.findViewById<EditText>(R.id.et_phone)
        val code = root.findViewById<EditText>(R.id.et_code)

        // Empty input and an unticked box are refused before any call.
        root.clickById(R.id.btn_send_code)
        // With no phone entered, the send button shows the phone hint as its toast.
        assertEquals(login.getString(R.string.login_phone_hint), toast())
        phone.setText("13812345678")
        root.clickById(R.id.btn_send_code)
        // The send request is asynchronous, so the test waits for the sent toast before reading
        // the issued code.
        waitUntil { toast() == login.getString(R.string.login_code_sent) }
        val issued = sms.getValue("13812345678")
        root.clickById(R.id.btn_login)
        assertEquals(login.getString(R.string.login_code_hint), toast())
        // Picks a code that is always different from the issued one: 000000, unless that happens
        // to be the issued code.
        code.setText(if (issued == "000000") "111111" else "000000")
        root.clickById(R.id.btn_login)
        // With a phone and a code filled in but the box unticked, login is refused with the
        // privacy toast.
        assertEquals(login.getString(R.string.login_privacy_required), toast())

        // A wrong code shows the server's message and leaves the user a guest.
        root.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        root.clickById(R.id.btn_login)
        // The toast carries the server's error message, and the stored login state stays logged
        // out.
        waitUntil { toast() == "验证码错误或已失效" }
        assertFalse(UserPrefs.isLoggedIn())

        code.setText(issued)
        root.clickById(R.id.btn_login)
        waitUntil { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(shadowOf(login).resultIntent.getBooleanExtra("extra_login_success", false))
        // The access token is present and non-empty after a successful login.
        assertTrue(UserPrefs.getAccessToken()!!.isNotEmpty())

        PrivacyPrefs.markAgreed()
        OnboardingPrefs.markCompleted()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.openTab(R.id.tab_mine)
        // The nickname is the phone masked to its first three and last four digits: 13812345678
        // becomes 138****5678.
        assertEquals("138****5678", main.findViewById<TextView>(R.id.tv_nickname).text.toString())
    }
}

package com.example.androidemptyproject.ui.login

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.config.AppConfig
import com.example.androidemptyproject.net.api.AuthApiService
import com.example.androidemptyproject.net.api.LoginReq
import com.example.androidemptyproject.net.api.SendCodeReq
import com.example.androidemptyproject.net.base.BaseRepository
import com.example.androidemptyproject.net.base.NetworkResult
import com.example.androidemptyproject.net.http.NetworkManager
import com.example.androidemptyproject.ui.webview.WebViewActivity
import com.example.androidemptyproject.util.SystemBars
import com.example.androidemptyproject.util.UserPrefs
import kotlinx.coroutines.launch

/**
 * 手机号 + 短信验证码登录。成功后保存令牌与用户资料，返回 RESULT_OK 且 [EXTRA_LOGIN_SUCCESS] 为 true。
 */
class LoginActivity : AppCompatActivity() {

    private val repo = BaseRepository()
    private val authApi: AuthApiService by lazy { NetworkManager.createService(AuthApiService::class.java) }
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var btnSendCode: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_login)

        val back = findViewById<TextView>(R.id.btn_back)
        SystemBars.applySystemBarInsets(back, lockLeft = true, lockBottom = true)
        back.setOnClickListener { finish() }

        val etPhone = findViewById<EditText>(R.id.et_phone)
        val etCode = findViewById<EditText>(R.id.et_code)
        val cbAgree = findViewById<CheckBox>(R.id.cb_agree)
        btnSendCode = findViewById(R.id.btn_send_code)

        findViewById<TextView>(R.id.tv_user_agreement).setOnClickListener {
            WebViewActivity.start(this, AppConfig.USER_AGREEMENT_URL, getString(R.string.user_agreement_title))
        }
        findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener {
            WebViewActivity.start(this, AppConfig.PRIVACY_POLICY_URL, getString(R.string.privacy_policy_title))
        }

        btnSendCode.setOnClickListener {
            val phone = etPhone.text.toString().trim()
            if (phone.isEmpty()) {
                toast(getString(R.string.login_phone_hint))
                return@setOnClickListener
            }
            btnSendCode.isEnabled = false
            lifecycleScope.launch {
                when (val result = repo.safeApiCall { authApi.sendCode(SendCodeReq(phone, AppConfig.PACKAGE_NAME)) }) {
                    is NetworkResult.Success -> {
                        toast(getString(R.string.login_code_sent))
                        countDown(COUNTDOWN_SECONDS)
                    }
                    is NetworkResult.Failure -> {
                        btnSendCode.isEnabled = true
                        toast(result.message)
                    }
                }
            }
        }

        findViewById<TextView>(R.id.btn_login).setOnClickListener {
            val phone = etPhone.text.toString().trim()
            val code = etCode.text.toString().trim()
            when {
                phone.isEmpty() -> toast(getString(R.string.login_phone_hint))
                code.isEmpty() -> toast(getString(R.string.login_code_hint))
                !cbAgree.isChecked -> toast(getString(R.string.login_privacy_required))
                else -> login(phone, code)
            }
        }
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun login(phone: String, code: String) {
        lifecycleScope.launch {
            when (val result = repo.safeApiCall { authApi.login(LoginReq(phone, code, AppConfig.PACKAGE_NAME)) }) {
                is NetworkResult.Success -> {
                    val token = result.data.accessToken
                    if (token.isNullOrEmpty()) {
                        toast("登录失败，请重试")
                        return@launch
                    }
                    UserPrefs.saveLogin(token, result.data.user, phone)
                    toast(getString(R.string.login_success_toast))
                    setResult(RESULT_OK, Intent().putExtra(EXTRA_LOGIN_SUCCESS, true))
                    finish()
                }
                is NetworkResult.Failure -> toast(result.message)
            }
        }
    }

    /** 发送成功后按钮倒计时，结束前不能再次发送。 */
    private fun countDown(seconds: Int) {
        if (seconds <= 0) {
            btnSendCode.isEnabled = true
            btnSendCode.setText(R.string.login_send_code)
            return
        }
        btnSendCode.text = getString(R.string.login_countdown, seconds)
        handler.postDelayed({ countDown(seconds - 1) }, 1000L)
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    companion object {
        const val EXTRA_LOGIN_SUCCESS = "extra_login_success"
        private const val COUNTDOWN_SECONDS = 60
    }
}

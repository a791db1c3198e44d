package com.example.androidemptyproject.ui.webview

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.androidemptyproject.R
import com.example.androidemptyproject.util.SystemBars

/** 应用内网页（隐私政策、用户协议等）。 */
class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_webview)

        val back = findViewById<View>(R.id.btn_back)
        SystemBars.applySystemBarInsets(back, lockLeft = true, lockBottom = true)
        back.setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_title).text =
            intent.getStringExtra(EXTRA_TITLE) ?: getString(R.string.webview_default_title)

        val web = findViewById<WebView>(R.id.web_view)
        web.webViewClient = WebViewClient()
        intent.getStringExtra(EXTRA_URL)?.let { web.loadUrl(it) }
    }

    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"

        fun start(context: Context, url: String, title: String) {
            context.startActivity(
                Intent(context, WebViewActivity::class.java)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_TITLE, title)
            )
        }
    }
}

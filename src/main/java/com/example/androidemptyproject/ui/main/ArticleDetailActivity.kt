package com.example.androidemptyproject.ui.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import coil.load
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.FlowerBaodianRepository
import com.example.androidemptyproject.net.base.NetworkResult
import com.example.androidemptyproject.util.HtmlImageUtil
import com.example.androidemptyproject.util.HtmlThemeHelper
import com.example.androidemptyproject.util.SystemBars
import kotlinx.coroutines.launch

/** 宝典文章详情：标题、封面（无封面时取正文第一张图）与正文 HTML。 */
class ArticleDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_article_detail)
        val back = findViewById<ImageView>(R.id.btn_back)
        SystemBars.applySystemBarInsets(back, lockLeft = true, lockBottom = true)
        back.setOnClickListener { finish() }

        lifecycleScope.launch {
            when (val result = FlowerBaodianRepository().article(intent.getIntExtra(EXTRA_ARTICLE_ID, 0))) {
                is NetworkResult.Success -> {
                    val article = result.data
                    findViewById<TextView>(R.id.tv_title).text = article.title
                    findViewById<TextView>(R.id.tv_meta).text = "${article.moduleLabel} · ${article.categoryName}"
                    val cover = article.coverUrl?.takeIf { it.isNotBlank() }
                        ?: HtmlImageUtil.firstImageUrl(article.contentHtml)
                    val ivCover = findViewById<ImageView>(R.id.iv_cover)
                    ivCover.visibility = if (cover != null) View.VISIBLE else View.GONE
                    if (cover != null) ivCover.load(cover) { crossfade(true) }
                    findViewById<WebView>(R.id.web_content).loadDataWithBaseURL(
                        null,
                        HtmlThemeHelper.wrapArticleHtml(this@ArticleDetailActivity, article.contentHtml.orEmpty()),
                        "text/html",
                        "utf-8",
                        null
                    )
                }
                is NetworkResult.Failure -> findViewById<TextView>(R.id.tv_error).apply {
                    text = result.message
                    visibility = View.VISIBLE
                }
            }
        }
    }

    companion object {
        private const val EXTRA_ARTICLE_ID = "article_id"

        fun start(context: Context, articleId: Int) {
            context.startActivity(
                Intent(context, ArticleDetailActivity::class.java).putExtra(EXTRA_ARTICLE_ID, articleId)
            )
        }
    }
}

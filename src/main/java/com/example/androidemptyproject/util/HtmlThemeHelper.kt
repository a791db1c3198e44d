/*
 * Builds a full HTML page around an article fragment, using the app's mist color as the page
 * background and fixed styles for text, images and tables.
 */
package com.example.androidemptyproject.util

import android.content.Context
import androidx.core.content.ContextCompat
import com.example.androidemptyproject.R

object HtmlThemeHelper {
    fun pageBackgroundHex(context: Context): String {
        val c = ContextCompat.getColor(context, R.color.mist)
        // The mask drops the alpha byte, so an ARGB value of 0xFFF5F7FA formats as #F5F7FA.
        return String.format("#%06X", 0xFFFFFF and c)
    }

    fun wrapArticleHtml(context: Context, body: String): String {
        val bg = pageBackgroundHex(context)
        return """
            <!DOCTYPE html><html><head>
            <meta name="viewport" content="width=device-width, initial-scale=1"/>
            <style>
            html,body{background:$bg;margin:0;}
            body{font-size:15px;line-height:1.6;color:#333;padding:8px;}
            img{max-width:100%;height:auto;}
            table{border-collapse:collapse;width:100%;}
            td,th{border:1px solid #ddd;padding:6px;}
            </style></head>
            <body>$body</body></html>
        """.trimIndent()
    }
}

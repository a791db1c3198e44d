/*
 * Returns the first quoted src value of an img tag in the HTML, trimmed, or null when there is
 * none or it is blank.
 */
package com.example.androidemptyproject.util

import java.util.regex.Pattern

object HtmlImageUtil {
    private val IMG_SRC = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"]", Pattern.CASE_INSENSITIVE)

    fun firstImageUrl(html: String?): String? {
        if (html.isNullOrBlank()) return null
        val m = IMG_SRC.matcher(html)
        if (m.find()) return m.group(1)?.trim()?.takeIf { it.isNotEmpty() }
        return null
    }
}

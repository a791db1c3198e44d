/*
 * Fills a hero header's image, title and optional subtitle from resource ids. A null root makes
 * the call a no-op.
 */
package com.example.androidemptyproject.ui.widget

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.example.androidemptyproject.R

object TabPageHeroBinder {

    fun bind(
        heroRoot: View?,
        @DrawableRes imageRes: Int,
        @StringRes titleRes: Int,
        @StringRes subRes: Int? = null
    ) {
        if (heroRoot == null) return
        // The root must contain all three ids, or the call on the missing view fails.
        heroRoot.findViewById<ImageView>(R.id.iv_tab_hero).setImageResource(imageRes)
        heroRoot.findViewById<TextView>(R.id.tv_tab_hero_title).setText(titleRes)
        val sub = heroRoot.findViewById<TextView>(R.id.tv_tab_hero_sub)
        // Without a subtitle the view is set to GONE so it takes no space. A reused header can
        // switch either way.
        if (subRes != null) {
            sub.setText(subRes)
            sub.visibility = View.VISIBLE
        } else {
            sub.visibility = View.GONE
        }
    }
}

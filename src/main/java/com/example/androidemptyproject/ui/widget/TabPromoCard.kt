/*
 * Binds a promo card by view id: image, title, subtitle, and a click handler on the whole card.
 */
package com.example.androidemptyproject.ui.widget

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.example.androidemptyproject.R

object TabPromoCard {

    fun bind(
        root: View,
        @DrawableRes imageRes: Int,
        title: CharSequence,
        subtitle: CharSequence,
        onClick: (() -> Unit)? = null
    ) {
        root.findViewById<ImageView>(R.id.promo_image).setImageResource(imageRes)
        root.findViewById<TextView>(R.id.promo_title).text = title
        root.findViewById<TextView>(R.id.promo_subtitle).text = subtitle
        // The listener is set even when onClick is null, so the card stays clickable and a tap
        // does nothing.
        root.setOnClickListener { onClick?.invoke() }
    }
}

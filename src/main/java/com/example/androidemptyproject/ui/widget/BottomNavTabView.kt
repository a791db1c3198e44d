/*
 * A vertical bottom-bar tab showing an icon above a single-line label, built in code when
 * constructed. Callers fill it with bind and toggle it through setSelected. Both calls end in
 * applyState, which reads isSelected to choose the background and a single tint shared by icon and
 * label. Until bind or setSelected runs, the tint is not applied.
 */
package com.example.androidemptyproject.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.example.androidemptyproject.R

class BottomNavTabView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val iconView: ImageView
    private val textView: TextView

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        isClickable = true
        isFocusable = true

        val outValue = TypedValue()
        // The borderless ripple is used only if the theme defines it; otherwise the layout keeps
        // its default background.
        if (context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true)) {
            background = ContextCompat.getDrawable(context, outValue.resourceId)
        }

        val iconSize = resources.getDimensionPixelSize(R.dimen.tab_icon_size)
        val tabPadding = dp(4)

        iconView = ImageView(context).apply {
            layoutParams = LayoutParams(iconSize, iconSize)
        }
        textView = TextView(context).apply {
            // The dimension resolves to pixels, and the textSize setter expects sp, so it is
            // divided by scaledDensity. For example, 24px at scaledDensity 2.0 gives 12sp, which
            // draws as 24px again.
            textSize = resources.getDimension(R.dimen.text_label) /
                resources.displayMetrics.scaledDensity
            includeFontPadding = false
            isSingleLine = true
        }
        setPadding(dp(6), tabPadding, dp(6), tabPadding)

        addView(iconView)
        val labelParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(2)
        }
        addView(textView, labelParams)
    }

    fun bind(@DrawableRes iconRes: Int, label: CharSequence) {
        iconView.setImageResource(iconRes)
        textView.text = label
        applyState()
    }

    override fun setSelected(selected: Boolean) {
        // super runs first so that isSelected already holds the new value when applyState reads
        // it.
        super.setSelected(selected)
        applyState()
    }

    private fun applyState() {
        if (isSelected) {
            setBackgroundResource(R.drawable.bg_tab_item_selected)
        } else {
            // When unselected, the theme ripple replaces the selected drawable, or the background
            // is cleared if the theme has no ripple.
            val outValue = TypedValue()
            if (context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true)) {
                background = ContextCompat.getDrawable(context, outValue.resourceId)
            } else {
                background = null
            }
        }
        val color = ContextCompat.getColor(
            context,
            if (isSelected) R.color.leaf else R.color.tab_unselected
        )
        iconView.setColorFilter(color)
        textView.setTextColor(color)
    }

    /**
     * Converts dp to pixels and truncates the result. At density 2.75, dp(4) gives 11 and dp(6)
     * gives 16 (from 16.5).
     */
    private fun dp(value: Int): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            resources.displayMetrics
        ).toInt()
}

/*
 * Feeds the onboarding pager from a fixed list of pages. Each holder inflates the page layout, and
 * binding copies one page's image, title and subtitle resources into it.
 */
package com.example.androidemptyproject.ui.onboarding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R

class OnboardingPagerAdapter(
    private val pages: List<OnboardingPage>
) : RecyclerView.Adapter<OnboardingPagerAdapter.VH>() {

    /**
     * Looks up the three child views once, when the holder is created, so each bind only sets
     * resources.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val image: ImageView = v.findViewById(R.id.iv_illus)
        val title: TextView = v.findViewById(R.id.tv_title)
        val subtitle: TextView = v.findViewById(R.id.tv_subtitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_onboarding_page, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // The pager gives positions from 0 up to getItemCount minus one, so direct list indexing
        // stays in range.
        val p = pages[position]
        holder.image.setImageResource(p.imageRes)
        holder.title.setText(p.titleRes)
        holder.subtitle.setText(p.subtitleRes)
    }

    override fun getItemCount(): Int = pages.size
}

package com.example.androidemptyproject.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.CareParentTypeLabels
import com.example.androidemptyproject.data.FlowerBaodianRepository
import com.example.androidemptyproject.data.RegionClimate
import com.example.androidemptyproject.net.api.FlowerCategoryDto
import com.example.androidemptyproject.net.api.FlowerModuleDto
import com.example.androidemptyproject.net.base.NetworkResult
import com.example.androidemptyproject.ui.widget.TabPageHeroBinder
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.util.Calendar
import kotlinx.coroutines.launch

/**
 * 宝典 Tab：服务端模块一栏一个。内容模块（养护、百科）按父类分组列出分类，选中分类列出文章；
 * 日历模块（花历、菜历）按月份与地区列出农事。
 */
class CategoryFragment : Fragment() {

    private val repo = FlowerBaodianRepository()
    private var modules: List<FlowerModuleDto> = emptyList()
    private var currentModule: String? = null
    private var pendingModule: String? = null
    private var month = Calendar.getInstance().get(Calendar.MONTH) + 1
    private var region = FlowerBaodianRepository.DEFAULT_REGION
    /** 每次重新加载内容加一，较早请求的结果晚到时丢弃。 */
    private var loadSeq = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_category, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabPageHeroBinder.bind(
            view.findViewById(R.id.tab_hero),
            R.drawable.img_tab_promo_category,
            R.string.baodian_title,
            R.string.baodian_hero_sub
        )
        view.findViewById<TextView>(R.id.tv_month).setOnClickListener { pickMonth() }
        // 出错后点提示重试。
        view.findViewById<TextView>(R.id.tv_error).setOnClickListener {
            currentModule?.let { showModule(it) } ?: loadModules()
        }
        loadModules()
    }

    /** 选中编码为 [code] 的模块；模块尚未加载时在加载完成后选中。 */
    fun selectModule(code: String) {
        pendingModule = code
        if (view != null && modules.any { it.code == code }) showModule(code)
    }

    private fun loadModules() {
        viewLifecycleOwner.lifecycleScope.launch {
            when (val result = repo.modules()) {
                is NetworkResult.Success -> {
                    modules = result.data
                    val first = pendingModule?.takeIf { code -> modules.any { it.code == code } }
                        ?: modules.firstOrNull()?.code
                    if (first == null) showMessage(R.id.tv_empty, getString(R.string.baodian_no_article))
                    else showModule(first)
                }
                is NetworkResult.Failure -> showMessage(R.id.tv_error, result.message)
            }
        }
    }

    private fun showModule(code: String) {
        val root = view ?: return
        currentModule = code
        pendingModule = null
        bindChips(root.findViewById(R.id.module_row), modules.map { it.code to it.name }, code) { showModule(it) }
        val isCalendar = code == FlowerBaodianRepository.MODULE_FLOWER_CAL || code == FlowerBaodianRepository.MODULE_VEG_CAL
        root.findViewById<View>(R.id.calendar_header).visibility = if (isCalendar) View.VISIBLE else View.GONE
        root.findViewById<View>(R.id.sections_host).visibility = if (isCalendar) View.GONE else View.VISIBLE
        if (isCalendar) loadCalendar(code) else loadCategories(code)
    }

    private fun loadCategories(code: String) {
        clearContent()
        view?.findViewById<LinearLayout>(R.id.sections_host)?.removeAllViews()
        val seq = loadSeq
        viewLifecycleOwner.lifecycleScope.launch {
            val result = repo.categories(code)
            if (seq != loadSeq) return@launch
            when (result) {
                is NetworkResult.Success -> {
                    bindCategories(code, result.data, result.data.firstOrNull()?.id)
                    result.data.firstOrNull()?.let { loadArticles(code, it.id) }
                        ?: showMessage(R.id.tv_empty, getString(R.string.baodian_no_article))
                }
                is NetworkResult.Failure -> showMessage(R.id.tv_error, result.message)
            }
        }
    }

    /** 分类按父类分组，组的顺序见 [CareParentTypeLabels.sortKeys]。 */
    private fun bindCategories(code: String, categories: List<FlowerCategoryDto>, selectedId: Int?) {
        val host = view?.findViewById<LinearLayout>(R.id.sections_host) ?: return
        host.removeAllViews()
        val groups = categories.groupBy { CareParentTypeLabels.groupKey(it.parentTypeValue) }
        for (key in CareParentTypeLabels.sortKeys(groups.keys)) {
            host.addView(TextView(requireContext()).apply {
                text = CareParentTypeLabels.label(key)
                TextViewCompat.setTextAppearance(this, R.style.TextAppearance_Dew_Title)
                setPadding(0, resources.getDimensionPixelSize(R.dimen.space_sm), 0, 0)
            })
            val chips = ChipGroup(requireContext())
            for (category in groups.getValue(key)) {
                chips.addView(Chip(requireContext()).apply {
                    text = category.name
                    isCheckable = true
                    isChecked = category.id == selectedId
                    setOnClickListener {
                        bindCategories(code, categories, category.id)
                        loadArticles(code, category.id)
                    }
                })
            }
            host.addView(chips)
        }
    }

    private fun loadArticles(code: String, categoryId: Int) {
        clearContent()
        val seq = loadSeq
        viewLifecycleOwner.lifecycleScope.launch {
            val result = repo.articles(code, categoryId)
            if (seq != loadSeq) return@launch
            when (result) {
                is NetworkResult.Success -> {
                    val container = view?.findViewById<LinearLayout>(R.id.sections_container) ?: return@launch
                    if (result.data.items.isEmpty()) showMessage(R.id.tv_empty, getString(R.string.baodian_no_article))
                    for (article in result.data.items) {
                        val row = layoutInflater.inflate(R.layout.item_article_row, container, false)
                        row.findViewById<TextView>(R.id.tv_title).text = article.title
                        row.findViewById<TextView>(R.id.tv_summary).text = article.summary.orEmpty()
                        row.setOnClickListener { ArticleDetailActivity.start(requireContext(), article.id) }
                        container.addView(row)
                    }
                }
                is NetworkResult.Failure -> showMessage(R.id.tv_error, result.message)
            }
        }
    }

    private fun loadCalendar(code: String) {
        val root = view ?: return
        clearContent()
        root.findViewById<TextView>(R.id.tv_month).text = getString(R.string.calendar_month_title, month)
        bindChips(root.findViewById(R.id.region_chip_row), FlowerBaodianRepository.REGIONS.map { it to it }, region) {
            region = it
            loadCalendar(code)
        }
        root.findViewById<TextView>(R.id.tv_climate).text =
            RegionClimate.info(region)?.let { "${it.emoji} ${it.provinces}\n${it.climate}" }.orEmpty()
        val seq = loadSeq
        viewLifecycleOwner.lifecycleScope.launch {
            val result = repo.calendar(code, month, region)
            if (seq != loadSeq) return@launch
            when (result) {
                is NetworkResult.Success -> {
                    val container = view?.findViewById<LinearLayout>(R.id.sections_container) ?: return@launch
                    if (result.data.isEmpty()) showMessage(R.id.tv_empty, getString(R.string.baodian_no_article))
                    for (row in result.data) {
                        listOf(
                            R.string.cal_section_sow to row.sowing,
                            R.string.cal_section_plant to row.planting,
                            R.string.cal_section_cut to row.cutting,
                            R.string.cal_section_move to row.transplant,
                            R.string.cal_section_harvest to row.harvest,
                        ).filter { !it.second.isNullOrBlank() }.forEach { (label, text) ->
                            val section = layoutInflater.inflate(R.layout.item_calendar_section, container, false)
                            section.findViewById<TextView>(R.id.tv_label).setText(label)
                            section.findViewById<TextView>(R.id.tv_body).text = text
                            container.addView(section)
                        }
                    }
                }
                is NetworkResult.Failure -> showMessage(R.id.tv_error, result.message)
            }
        }
    }

    private fun pickMonth() {
        val code = currentModule ?: return
        val months = (1..12).map { getString(R.string.calendar_month_title, it) }.toTypedArray()
        AlertDialog.Builder(requireContext())
            .setItems(months) { _, which ->
                month = which + 1
                loadCalendar(code)
            }
            .show()
    }

    /** 一排可选标签（模块、地区），选中的用选中底色。 */
    private fun bindChips(row: LinearLayout, items: List<Pair<String, String>>, selected: String, onPick: (String) -> Unit) {
        row.removeAllViews()
        for ((key, label) in items) {
            val chip = layoutInflater.inflate(R.layout.item_module_tab, row, false) as TextView
            chip.text = label
            chip.isSelected = key == selected
            chip.setBackgroundResource(if (chip.isSelected) R.drawable.bg_chip_selected else R.drawable.bg_chip_outline)
            chip.setOnClickListener { onPick(key) }
            row.addView(chip)
        }
    }

    private fun clearContent() {
        loadSeq++
        val root = view ?: return
        root.findViewById<LinearLayout>(R.id.sections_container).removeAllViews()
        root.findViewById<View>(R.id.tv_error).visibility = View.GONE
        root.findViewById<View>(R.id.tv_empty).visibility = View.GONE
    }

    private fun showMessage(id: Int, message: String) {
        val root = view ?: return
        root.findViewById<TextView>(id).apply {
            text = message
            visibility = View.VISIBLE
        }
    }
}

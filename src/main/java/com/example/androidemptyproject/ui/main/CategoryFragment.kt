package com.example.androidemptyproject.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.example.androidemptyproject.R

/** 宝典 Tab。 */
class CategoryFragment : Fragment() {

    private var pendingModule: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_category, container, false)

    /** 选中编码为 [code] 的模块。 */
    fun selectModule(code: String) {
        pendingModule = code
    }
}

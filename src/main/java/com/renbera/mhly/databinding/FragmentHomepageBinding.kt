/*
 * Gives the home screen typed handles to its search field and clear icon, the type tabs, the
 * function row and its five entries, the list title and the comic list. Each is resolved once by
 * id from an already inflated view, so a missing id makes construction throw.
 */
package com.renbera.mhly.databinding

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.renbera.mhly.R

/** View binding of layout/fragment_homepage. */
class FragmentHomepageBinding private constructor(val root: View) {
    val etSearch: EditText = root.findViewById(R.id.et_search)
    val ivClear: ImageView = root.findViewById(R.id.iv_clear)
    val tabLayout: TabLayout = root.findViewById(R.id.tab_layout)
    val llFunctions: LinearLayout = root.findViewById(R.id.ll_functions)
    val llTodayUpdate: LinearLayout = root.findViewById(R.id.ll_today_update)
    val llLatest: LinearLayout = root.findViewById(R.id.ll_latest)
    val llCategory: LinearLayout = root.findViewById(R.id.ll_category)
    val llPopular: LinearLayout = root.findViewById(R.id.ll_popular)
    val llBooklist: LinearLayout = root.findViewById(R.id.ll_booklist)
    val tvListTitle: TextView = root.findViewById(R.id.tv_list_title)
    val rvComics: RecyclerView = root.findViewById(R.id.rv_comics)

    companion object {
        // Static so that EngineFragment's reflective bind lookup on this class succeeds.
        @JvmStatic
        fun bind(view: View) = FragmentHomepageBinding(view)
    }
}

package com.renbera.mhly.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.renbera.mhly.R
import com.renbera.mhly.homepage.bean.ComicBean

/** Data binding of layout/item_comic: the card shows the comic's title and heat text. */
class ItemComicBinding private constructor(val root: View) {
    val ivCover: ImageView = root.findViewById(R.id.iv_cover)
    val tvTitle: TextView = root.findViewById(R.id.tv_title)
    val tvHeat: TextView = root.findViewById(R.id.tv_heat)

    var comic: ComicBean? = null

    /** Applies [comic] to the card's views now. */
    fun executePendingBindings() {
        tvTitle.text = comic?.title
        tvHeat.text = comic?.heatDesc
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemComicBinding(inflater.inflate(R.layout.item_comic, parent, attachToParent))
    }
}

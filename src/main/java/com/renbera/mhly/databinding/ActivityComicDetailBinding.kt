/*
 * Holds typed references to the comic detail layout's views. Each one is looked up once by id
 * while the binding is built, so a layout without one of these ids makes construction throw.
 * inflate() is the only way to build it, and comic is a plain slot that nothing here copies into
 * the views.
 */
package com.renbera.mhly.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.renbera.mhly.R
import com.renbera.mhly.homepage.bean.ComicBean

/** Data binding of layout/activity_comic_detail; ComicDetailActivity sets the texts itself. */
class ActivityComicDetailBinding private constructor(val root: View) {
    val backTitle: View = root.findViewById(R.id.back_title)
    val ivCover: ImageView = root.findViewById(R.id.iv_cover)
    val tvTitle: TextView = root.findViewById(R.id.tv_title)
    val tvAuthor: TextView = root.findViewById(R.id.tv_author)
    val llTags: LinearLayout = root.findViewById(R.id.ll_tags)
    val tvUpdateInfo: TextView = root.findViewById(R.id.tv_update_info)
    val tvHeat: TextView = root.findViewById(R.id.tv_heat)
    val tvFavorite: TextView = root.findViewById(R.id.tv_favorite)
    val tvDescription: TextView = root.findViewById(R.id.tv_description)
    val feedContainer: FrameLayout = root.findViewById(R.id.feed_container)

    var comic: ComicBean? = null

    companion object {
        /**
         * The layout is inflated with no parent, so the root's layout_ attributes only take effect
         * once the caller attaches root, for example through setContentView.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityComicDetailBinding(inflater.inflate(R.layout.activity_comic_detail, null, false))
    }
}

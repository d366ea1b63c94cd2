/*
 * Gives the style screen typed handles to its photo area, progress bar, both style lists and save
 * button. Each is found once by id in a view that the fragment has already inflated.
 */
package com.renbera.mhly.databinding

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renbera.mhly.R

/** View binding of layout/fragment_class. */
class FragmentClassBinding private constructor(val root: View) {
    val cvImageContainer: View = root.findViewById(R.id.cv_image_container)
    val ivSelectedImage: ImageView = root.findViewById(R.id.iv_selected_image)
    val flImagePlaceholder: FrameLayout = root.findViewById(R.id.fl_image_placeholder)
    val progressBar: ProgressBar = root.findViewById(R.id.progress_bar)
    val rvClassicStyle: RecyclerView = root.findViewById(R.id.rv_classic_style)
    val rvFunnyStyle: RecyclerView = root.findViewById(R.id.rv_funny_style)
    val tvSave: TextView = root.findViewById(R.id.tv_save)

    companion object {
        // Without @JvmStatic, bind would exist only on the Companion, and EngineFragment's
        // reflective getMethod("bind", View) on this class would not find it.
        @JvmStatic
        fun bind(view: View) = FragmentClassBinding(view)
    }
}

/*
 * Gives the bubble-creation screen typed handles to its preview container, preview image and text,
 * style list, text input, counter and save button. Each is found once by id in an already inflated
 * view.
 */
package com.renbera.mhly.databinding

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renbera.mhly.R

/** View binding of layout/fragment_create. */
class FragmentCreateBinding private constructor(val root: View) {
    val flPreviewContainer: FrameLayout = root.findViewById(R.id.fl_preview_container)
    val ivDialogPreview: ImageView = root.findViewById(R.id.iv_dialog_preview)
    val tvDialogPreview: TextView = root.findViewById(R.id.tv_dialog_preview)
    val rvDialogStyle: RecyclerView = root.findViewById(R.id.rv_dialog_style)
    val etDialogText: EditText = root.findViewById(R.id.et_dialog_text)
    val tvTextCount: TextView = root.findViewById(R.id.tv_text_count)
    val tvSave: TextView = root.findViewById(R.id.tv_save)

    companion object {
        // @JvmStatic puts bind on the class itself, which is where EngineFragment looks it up by
        // reflection and invokes it with a null receiver.
        @JvmStatic
        fun bind(view: View) = FragmentCreateBinding(view)
    }
}

/*
 * Tracks the chosen dialog style and mirrors it into the adapter's highlighted row.
 * selectDialogStyle stores the style first. It then searches the adapter's items by id and hands
 * the index to setSelectedPosition, which refreshes rows and fires the adapter's selection
 * callback.
 */
package com.renbera.mhly.create

import androidx.recyclerview.widget.RecyclerView
import com.renbera.mhly.create.adapter.DialogStyleAdapter
import com.renbera.mhly.create.bean.DialogStyleBean
import com.renbera.mhly.create.bean.DialogStyleType

class DialogStyleSelectionManager(private val dialogStyleAdapter: DialogStyleAdapter) {

    var selectedStyle: DialogStyleBean? = null
        private set

    fun selectDialogStyle(style: DialogStyleBean) {
        // Data-class equality compares every field, so an equal style is ignored without touching
        // the adapter.
        if (this.selectedStyle == style) {
            return
        }
        this.selectedStyle = style
        // Matches by id. No match gives RecyclerView.NO_POSITION, which clears the adapter's
        // selection.
        val position = findPositionInAdapter(dialogStyleAdapter, style)
        dialogStyleAdapter.setSelectedPosition(position)
    }

    fun getSelectedStyleType(): DialogStyleType? {
        return selectedStyle?.type
    }

    private fun findPositionInAdapter(adapter: DialogStyleAdapter, style: DialogStyleBean): Int {
        val items = adapter.getItems()
        for (i in items.indices) {
            val item = items[i]
            if (item.id == style.id) {
                return i
            }
        }
        return RecyclerView.NO_POSITION
    }
}

/*
 * Keeps a single selected style across two lists, classic and funny, and translates it into an
 * ImageFilterManager.FilterStyle. Selecting in one list marks the matching row in that list's
 * adapter and clears the other adapter, so at most one list shows a selection. Rows are found by
 * comparing ids, and getFilterStyle maps ids 1 to 8 onto the filter styles.
 */
package com.renbera.mhly.class_

import androidx.recyclerview.widget.RecyclerView
import com.renbera.mhly.class_.adapter.StyleAdapter
import com.renbera.mhly.class_.bean.ImageStyleBean
import com.renbera.mhly.class_.bean.StyleType

/**
 * 风格选择管理器
 * 负责管理风格选择及列表选中状态更新
 */
class StyleSelectionManager(
    private val classicStyleAdapter: StyleAdapter,
    private val funnyStyleAdapter: StyleAdapter
) {
    
    /**
     * Both fields are written together by the select methods and are null until the first
     * selection.
     */
    private var selectedStyle: ImageStyleBean? = null
    private var selectedStyleType: StyleType? = null
    
    /**
     * 设置选中的经典风格
     */
    fun selectClassicStyle(style: ImageStyleBean) {
        // Compared with ==, which calls equals; selecting the same bean again, even through the
        // other list, changes nothing, so the stored type stays as before.
        if (selectedStyle == style) return
        
        selectedStyle = style
        selectedStyleType = StyleType.CLASSIC
        
        // 更新经典风格列表选中状态
        val position = findPositionInAdapter(classicStyleAdapter, style)
        // A style missing from this adapter gives NO_POSITION, the same value used to clear the
        // other list.
        // Neither list then shows a selection while selectedStyle is still set.
        classicStyleAdapter.setSelectedPosition(position)
        
        // 清除趣味风格列表选中状态
        funnyStyleAdapter.setSelectedPosition(RecyclerView.NO_POSITION)
    }
    
    /**
     * 设置选中的趣味风格
     */
    fun selectFunnyStyle(style: ImageStyleBean) {
        if (selectedStyle == style) return
        
        selectedStyle = style
        selectedStyleType = StyleType.FUNNY
        
        // 更新趣味风格列表选中状态
        val position = findPositionInAdapter(funnyStyleAdapter, style)
        // The funny row is marked first, then the classic list is cleared, mirroring
        // selectClassicStyle.
        funnyStyleAdapter.setSelectedPosition(position)
        
        // 清除经典风格列表选中状态
        classicStyleAdapter.setSelectedPosition(RecyclerView.NO_POSITION)
    }
    
    /**
     * 获取当前选中的风格
     */
    fun getSelectedStyle(): ImageStyleBean? = selectedStyle
    
    /**
     * 获取当前选中的风格类型
     */
    fun getSelectedStyleType(): StyleType? = selectedStyleType
    
    /**
     * 根据当前选中的风格获取对应的FilterStyle
     */
    fun getFilterStyle(): ImageFilterManager.FilterStyle? {
        val style = selectedStyle ?: return null
        // An id outside 1 to 8 gives null, the same as having no selection.
        return when (style.id) {
            1 -> ImageFilterManager.FilterStyle.MANGA_LINEART      // 日式简洁漫画风格
            2 -> ImageFilterManager.FilterStyle.AMERICAN_COMIC      // 美式漫画风格
            3 -> ImageFilterManager.FilterStyle.HALFTONE           // 报纸印刷风格
            4 -> ImageFilterManager.FilterStyle.CHIBI               // Q版可爱风
            5 -> ImageFilterManager.FilterStyle.PIXEL_ART           // 像素画风
            6 -> ImageFilterManager.FilterStyle.WATERCOLOR          // 水彩渲染风
            7 -> ImageFilterManager.FilterStyle.GLITCH              // 赛博故障风
            8 -> ImageFilterManager.FilterStyle.VINTAGE_POSTER      // 插画海报风
            else -> null
        }
    }
    
    /**
     * 在Adapter中查找风格的位置
     */
    private fun findPositionInAdapter(adapter: StyleAdapter, style: ImageStyleBean): Int {
        // The first item with a matching id wins, so duplicate ids always resolve to the lowest
        // position.
        val items = adapter.items
        for (i in items.indices) {
            if (items[i].id == style.id) {
                return i
            }
        }
        return RecyclerView.NO_POSITION
    }
}

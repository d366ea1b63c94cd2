/*
 * Shows dialog styles as a single-choice list that keeps one selected index. Taps and
 * setSelectedPosition both update selectedPosition. Each then refreshes the old and new rows with
 * notifyItemChanged, so bind redraws their selected state, and reports the new item through
 * onItemSelected. onBindViewHolder reads selectedPosition, so the index must change before the
 * refresh calls.
 */
package com.renbera.mhly.create.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.renbera.mhly.R
import com.renbera.mhly.create.bean.DialogStyleBean

class DialogStyleAdapter(
    private val items: MutableList<DialogStyleBean>, // 列表项的数据集
    private val onItemSelected: (DialogStyleBean) -> Unit // 列表项被选中的回调函数
) : RecyclerView.Adapter<DialogStyleAdapter.DialogStyleViewHolder>() {

    /**
     * NO_POSITION means nothing is selected. An index past the list end is stored as is, but
     * getSelectedItem treats it as no selection.
     */
    private var selectedPosition = RecyclerView.NO_POSITION // 当前被选中项的位置

    /**
     * 创建ViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DialogStyleViewHolder {
        // 加载列表项布局
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_say_style, parent, false)
        return DialogStyleViewHolder(view)
    }

    /**
     * 绑定数据到ViewHolder
     */
    override fun onBindViewHolder(holder: DialogStyleViewHolder, position: Int) {
        val item = items[position]
        // 调用绑定方法设置数据和选中状态
        holder.bind(item, position == selectedPosition)

        // 设置列表项点击监听器
        holder.itemView.setOnClickListener {
            val previousSelected = selectedPosition // 记录之前的选中位置
            selectedPosition = position // 更新当前选中位置

            // 如果之前有选中项，刷新该项以取消选中样式
            if (previousSelected != RecyclerView.NO_POSITION) {
                notifyItemChanged(previousSelected)
            }

            // 如果选中的不是同一项，刷新当前项并触发选中回调
            if (previousSelected != position) {
                notifyItemChanged(selectedPosition)
                onItemSelected(item)
            }

        }
    }


    /**
     * 获取列表项总数
     */
    override fun getItemCount(): Int = items.size

    /**
     * 设置选中项的位置
     * 
     * 跳过重复设置
     */
    fun setSelectedPosition(position: Int) {
        val previous = selectedPosition
        // 如果新位置和当前位置相同，直接返回
        if (position == previous) {
            return
        }
        selectedPosition = position

        // 如果之前有选中项，刷新该项以更新样式
        if (previous != RecyclerView.NO_POSITION) {
            notifyItemChanged(previous)
        }
        // 如果新位置有效，刷新该项并触发选中回调
        if (selectedPosition != RecyclerView.NO_POSITION && selectedPosition < items.size) {
            notifyItemChanged(selectedPosition)
            onItemSelected(items[selectedPosition])
        }
    }

    /**
     * 获取当前选中项
     */
    fun getSelectedItem(): DialogStyleBean? {
        return if (selectedPosition != RecyclerView.NO_POSITION && selectedPosition < items.size) {
            items[selectedPosition]
        } else {
            null
        }
    }

    /**
     * 获取数据集
     */
    fun getItems(): MutableList<DialogStyleBean> {
        // Returns the same list the adapter renders, so edits made through it are not followed by
        // any notify call here.
        return items
    }

    /**
     * 内部类：ViewHolder，用于持有列表项的每个视图组件
     */
    inner class DialogStyleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * These ids must exist in item_say_style, because the findViewById results are assigned to
         * non-null types.
         */
        private val container: ConstraintLayout = itemView.findViewById(R.id.fl_style_container)
        private val imageView: ImageView = itemView.findViewById(R.id.iv_style_image)
        private val nameTextView: TextView = itemView.findViewById(R.id.tv_style_name)

        /**
         * 绑定数据到视图
         */
        fun bind(item: DialogStyleBean, isSelected: Boolean) {
            // 设置图片资源
            imageView.setImageResource(item.backgroundResId)
            // 设置名称文本
            nameTextView.text = item.name
            // 根据选中状态设置容器的选中样式
            container.isSelected = isSelected
        }
    }
}

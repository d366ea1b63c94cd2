/*
 * Lists image styles, with each row showing the same sample picture run through that style's
 * filter, and tracks one selected row. onCreateViewHolder lazily creates the shared filter manager
 * and decodes the sample bitmap. Binding shows the default image, then loadFilteredImageAsync
 * either reuses a cached bitmap for the style id or queues a filter job on a two-thread pool,
 * which posts its result back to the main thread. A selection change, by tap or by
 * setSelectedPosition, redraws only the old and new rows and passes the new item to
 * onItemSelected. release shuts the pool down.
 */
package com.renbera.mhly.class_.adapter

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.renbera.mhly.R
import com.renbera.mhly.class_.ImageFilterManager
import com.renbera.mhly.class_.bean.ImageStyleBean
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class StyleAdapter(
    val items: List<ImageStyleBean>,
    private val onItemSelected: (ImageStyleBean) -> Unit // 选中回调
) : RecyclerView.Adapter<StyleAdapter.StyleViewHolder>() {

    // 当前选中位置（默认未选中）
    private var selectedPosition = RecyclerView.NO_POSITION
    /**
     * Created on the first onCreateViewHolder and shared by every filter job; while it is null,
     * loadFilteredImageAsync does nothing.
     */
    private var filterManager: ImageFilterManager? = null
    /**
     * Source image for every style; each job filters a mutable copy, so this bitmap itself is
     * never handed to the filter.
     */
    private var sampleBitmap: Bitmap? = null
    
    // 缓存已处理的图片，避免重复计算
    private val filteredImageCache = ConcurrentHashMap<Int, Bitmap>()
    
    // 后台线程池
    private val executorService = Executors.newFixedThreadPool(2)
    /**
     * Worker results are posted through this handler, so views, processingIds and adapter
     * notifications are only touched on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    
    // 记录正在处理的ID，避免重复提交任务
    private val processingIds = mutableSetOf<Int>()

    // ViewHolder 持有视图引用
    inner class StyleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val container: ConstraintLayout = itemView.findViewById(R.id.fl_style_container)
        private val imageView: AppCompatImageView = itemView.findViewById(R.id.iv_style_image)
        private val textView: AppCompatTextView = itemView.findViewById(R.id.tv_style_name)

        fun bind(item: ImageStyleBean, isSelected: Boolean) {
            // 初始先显示默认图片
            imageView.setImageResource(R.mipmap.ic_simple)
            // Marks the style this view shows now, so a result for a style it showed before is
            // not drawn on it.
            imageView.tag = item.id
            
            // 在后台线程处理滤镜效果
            loadFilteredImageAsync(item.id, imageView)
            
            textView.text = item.name
            // 设置选中状态
            container.isSelected = isSelected
        }
    }

    /**
     * Setup happens here rather than in the constructor because the constructor has no context,
     * and parent supplies one.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StyleViewHolder {
        // 初始化滤镜管理器
        if (filterManager == null) {
            filterManager = ImageFilterManager(parent.context)
        }
        // 加载示例图片
        if (sampleBitmap == null) {
            sampleBitmap = BitmapFactory.decodeResource(parent.context.resources, R.mipmap.ic_simple)
        }
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_image_style, parent, false)
        return StyleViewHolder(view)
    }

    override fun onBindViewHolder(holder: StyleViewHolder, position: Int) {
        val item = items[position]
        // 绑定数据并标记选中状态
        holder.bind(item, position == selectedPosition)

        // 设置点击事件
        holder.itemView.setOnClickListener {
            // 记录旧选中位置，更新新选中位置
            val oldPos = selectedPosition
            // The listener keeps the position from this bind. For example, with 2 selected,
            // tapping 5 redraws rows 2 and 5 and sends items[5]. Tapping the selected row again
            // redraws it but skips the callback.
            selectedPosition = position
            // 局部刷新：旧选中项取消选中，新位置选中
            if (oldPos != RecyclerView.NO_POSITION) notifyItemChanged(oldPos)
            if (oldPos != position) {
                notifyItemChanged(position)
                // 回调外部新选中的数据
                onItemSelected(item)
            }
        }
    }

    override fun getItemCount(): Int = items.size

    // Stops the worker threads once the screen that shows this list is gone.
    fun release() = executorService.shutdown()

    // 暴露方法：手动设置当前选中位置
    fun setSelectedPosition(position: Int) {
        val oldPos = selectedPosition
        // Passing the current position again does nothing: there is no redraw and no callback,
        // unlike a tap.
        if (position != oldPos) {
            selectedPosition = position
            if (oldPos != RecyclerView.NO_POSITION) notifyItemChanged(oldPos)
            // NO_POSITION or an out-of-range position clears the old highlight without calling the
            // callback.
            if (position != RecyclerView.NO_POSITION && position < items.size) {
                notifyItemChanged(position)
                onItemSelected(items[position]) // 同步通知外部
            }
        }
    }

    // 暴露方法：获取当前选中的数据
    fun getSelectedItem(): ImageStyleBean? {
        // Rejects NO_POSITION and positions past the end; after setSelectedPosition(10) with 8
        // items, 10 is stored but this returns null.
        return if (selectedPosition != RecyclerView.NO_POSITION && selectedPosition < items.size) {
            items[selectedPosition]
        } else null
    }
    
    /**
     * 根据样式ID获取对应的滤镜风格
     */
    private fun getFilterStyleById(styleId: Int): ImageFilterManager.FilterStyle? {
        // Maps ids 1 to 8 onto filter styles. Any other id, such as 0 or 9, gives null, and that
        // row keeps the default image.
        return when (styleId) {
            1 -> ImageFilterManager.FilterStyle.MANGA_LINEART // 漫画/素描
            2 -> ImageFilterManager.FilterStyle.AMERICAN_COMIC // 美漫
            3 -> ImageFilterManager.FilterStyle.HALFTONE // 印刷半色调
            4 -> ImageFilterManager.FilterStyle.CHIBI // Q版卡通
            5 -> ImageFilterManager.FilterStyle.PIXEL_ART // 像素风
            6 -> ImageFilterManager.FilterStyle.WATERCOLOR // 水彩
            7 -> ImageFilterManager.FilterStyle.GLITCH // 故障艺术
            8 -> ImageFilterManager.FilterStyle.VINTAGE_POSTER // 复古海报
            else -> null
        }
    }
    
    /**
     * 异步加载滤镜处理后的图片
     */
    private fun loadFilteredImageAsync(styleId: Int, imageView: AppCompatImageView) {
        // 如果已经在缓存中，直接使用
        if (filteredImageCache.containsKey(styleId)) {
            // One cached bitmap is shared by every row bound to the same style id.
            imageView.setImageBitmap(filteredImageCache[styleId])
            return
        }
        
        // 如果正在处理中，不重复提交
        if (processingIds.contains(styleId)) {
            // This row stays on the default image until the running job ends; that job's post then
            // draws into a view still tagged with this id, or rebinds the style's row from the
            // cache.
            return
        }
        
        val filterStyle = getFilterStyleById(styleId) ?: return
        
        if (sampleBitmap == null || filterManager == null) return
        
        // A recycled or zero-sized sample is decoded again from the resource before any job is
        // queued.
        if (sampleBitmap!!.isRecycled || sampleBitmap!!.width <= 0 || sampleBitmap!!.height <= 0) {
            sampleBitmap = BitmapFactory.decodeResource(imageView.context.resources, R.mipmap.ic_simple)
            if (sampleBitmap == null || sampleBitmap!!.isRecycled) {
                return
            }
        }
        
        // Added before queuing and removed on every exit path of the job, each time through a post
        // to the main thread.
        processingIds.add(styleId)
        
        executorService.execute {
            try {
                // The filter gets a mutable ARGB_8888 copy, so parallel jobs never share input
                // pixels with each other or with the sample.
                val inputBitmap: Bitmap? = sampleBitmap!!.copy(Bitmap.Config.ARGB_8888, true)
                if (inputBitmap == null || inputBitmap.isRecycled) {
                    mainHandler.post {
                        processingIds.remove(styleId)
                    }
                    return@execute
                }
                
                val processedBitmap = filterManager!!.processImage(inputBitmap, filterStyle)
                
                if (processedBitmap == null || processedBitmap.isRecycled ||
                    processedBitmap.width <= 0 || processedBitmap.height <= 0) {
                    inputBitmap.recycle()
                    mainHandler.post {
                        processingIds.remove(styleId)
                    }
                    return@execute
                }
                
                // Cached before the main-thread post, so a rebind triggered by that post finds the
                // result.
                filteredImageCache[styleId] = processedBitmap
                
                // The filter may return its input unchanged; the copy is recycled only when a new
                // bitmap came back, since otherwise the cached bitmap would be recycled.
                if (inputBitmap != processedBitmap) {
                    inputBitmap.recycle()
                }
                
                mainHandler.post {
                    // Skip display if the bitmap was recycled before this post ran. A view now
                    // bound to another style is left alone, and the row of this style is rebound
                    // from the cache.
                    if (!processedBitmap.isRecycled) {
                        if (imageView.tag == styleId) imageView.setImageBitmap(processedBitmap)
                        else notifyItemChanged(items.indexOfFirst { it.id == styleId })
                    }
                    processingIds.remove(styleId)
                }
            } catch (e: Exception) {
                // The id is freed so a later bind can retry, and the view is reset only if it
                // still shows this style.
                e.printStackTrace()
                mainHandler.post {
                    processingIds.remove(styleId)
                    if (imageView.tag == styleId) imageView.setImageResource(R.mipmap.ic_simple)
                }
            }
        }
    }
}

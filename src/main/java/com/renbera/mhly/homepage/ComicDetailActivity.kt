/*
 * Shows one comic's details, passed in by start as a Parcelable extra under EXTRA_COMIC. onCreate
 * sets up the layout and status-bar padding, reads the comic, then fills the views in initUI.
 * initUI hands the comic to data binding and also sets the text fields directly, builds one tag
 * view per tag and loads the cover with Glide. A feed ad is requested only when
 * SerialConfig.adFlag is 1.
 */
package com.renbera.mhly.homepage

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.drake.statusbar.getStatusBarHeight
import com.drake.statusbar.immersive
import com.renbera.mhly.R
import com.renbera.mhly.SerialConfig
import com.renbera.mhly.ad.AdUtil
import com.renbera.mhly.databinding.ActivityComicDetailBinding
import com.renbera.mhly.homepage.bean.ComicBean
import com.renbera.mhly.utils.AndroidSystemUtil

class ComicDetailActivity : AppCompatActivity() {
    
    private lateinit var binding: ActivityComicDetailBinding

    private lateinit var comic: ComicBean
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityComicDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        //状态栏
        immersive(darkMode = true)
        val statusBarHeight = getStatusBarHeight(this) // 获取状态栏高度
        AndroidSystemUtil.setStatusBarPadding(statusBarHeight,binding.root)
        
        // 从intent获取漫画数据
        comic = intent.getParcelableExtra(EXTRA_COMIC) ?: run {
            // Without a comic the activity closes and returns before initUI, so the lateinit comic
            // is never read uninitialized.
            finish()
            return
        }
        
        initUI()
        setupClickListeners()

        // The ad loads into feedContainer after all views are filled.
        if (SerialConfig.adFlag == 1) {
            AdUtil.requestFeedsAd(this, binding.feedContainer)
        }
    }
    
    private fun initUI() {
        // 设置数据绑定
        binding.comic = comic
        
        // 调试信息
        Log.d("ComicDetailActivity", "Comic data: ${comic.title}, tags: ${comic.tags}, updateChapter: ${comic.updateChapter}, favoriteCount: ${comic.favoriteCount}")
        
        // 加载封面图片（使用Glide）
        Glide.with(this)
            .load(comic.coverUrl)
            .placeholder(R.mipmap.icon_avatar_def)
            .error(R.mipmap.icon_avatar_def)
            .into(binding.ivCover)
        
        // 手动设置标题和作者
        binding.tvTitle.text = comic.title
        binding.tvAuthor.text = comic.author
        
        // 动态设置标签
        setupTags()
        
        // 手动设置其他信息
        binding.tvUpdateInfo.text = "更新至 ${comic.updateChapter}"
        Log.d("ComicDetailActivity", "Update info set: 更新至 ${comic.updateChapter}")
        
        binding.tvHeat.text = comic.heatDesc
        Log.d("ComicDetailActivity", "Heat set: ${comic.heatDesc}")
        
        binding.tvFavorite.text = comic.favoriteCount
        Log.d("ComicDetailActivity", "Favorite set: ${comic.favoriteCount}")
        
        // 设置作品简介 - 显示全部内容
        binding.tvDescription.text = comic.description
        // Unlimited lines and no ellipsize override whatever truncation the layout sets.
        binding.tvDescription.maxLines = Int.MAX_VALUE // 显示全部内容
        binding.tvDescription.ellipsize = null
        Log.d("ComicDetailActivity", "Description set: ${comic.description}")
        
    }
    
    /**
     * 动态设置标签
     */
    private fun setupTags() {
        // 清空现有标签
        binding.llTags.removeAllViews()
        
        if (comic.tags.isEmpty()) {
            Log.d("ComicDetailActivity", "No tags found")
            return
        }
        
        Log.d("ComicDetailActivity", "Setting up ${comic.tags.size} tags")
        
        // 根据标签数量动态创建标签View
        comic.tags.forEach { tag ->
            val tagView = LayoutInflater.from(this)
                .inflate(R.layout.item_tag, binding.llTags, false) as TextView
            
            tagView.text = tag
            binding.llTags.addView(tagView)
            
            Log.d("ComicDetailActivity", "Added tag: $tag")
        }
    }
    
    private fun setupClickListeners() {
        // 返回按钮
        binding.backTitle.setOnClickListener {
            finish()
        }
    }
    
    companion object {
        /**
         * Shared key: start writes the comic under it and onCreate reads it back.
         */
        private const val EXTRA_COMIC = "extra_comic"
        
        fun start(context: Context, comic: ComicBean) {
            // ComicBean goes in as a Parcelable, matching getParcelableExtra in onCreate.
            val intent = Intent(context, ComicDetailActivity::class.java).apply {
                putExtra(EXTRA_COMIC, comic)
            }
            context.startActivity(intent)
        }
    }
}

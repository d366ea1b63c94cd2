/*
 * Turns an image, given as a content URI or a Bitmap, into one of eight stylised versions by
 * running a chain of GPUImage filters on it. Both processImage overloads follow the same path:
 * convert the bitmap to ARGB_8888 if needed, hand it and the style's filter group to the shared
 * GPUImage, then read back the filtered bitmap. If that result is missing, empty or almost all
 * black according to isBlackBitmap, the unfiltered ARGB_8888 bitmap is returned instead. Each
 * style builder creates a new filter group on every call, so no filter state is kept between
 * images.
 */
package com.renbera.mhly.class_

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import java.io.IOException

import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.filter.GPUImage3x3ConvolutionFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageAddBlendFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorMatrixFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGaussianBlurFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageRGBFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSmoothToonFilter

/**
 * 图片滤镜管理器
 * 使用GPUImage实现本地图片风格化处理
 */
class ImageFilterManager(private val context: Context) {

    /**
     * One GPUImage instance serves every call. Each call sets its own image and filter on it
     * before reading the result, so the calls are synchronized: two threads would otherwise mix
     * their images and filters.
     */
    private val gpuImage = GPUImage(context)

    /**
     * 处理图片并应用风格
     * @param imageUri 图片URI
     * @param style 选择的风格类型
     * @return 处理后的Bitmap
     */
    @Synchronized
    fun processImage(imageUri: Uri, style: FilterStyle): Bitmap? {
        // Only IOException is caught here, so any other exception from decoding or filtering
        // reaches the caller; the Bitmap overload below catches every Exception instead.
        return try {
            // 从URI加载Bitmap
            val inputStream = context.contentResolver.openInputStream(imageUri)
            val originalBitmap = BitmapFactory.decodeStream(inputStream)
            inputStream?.close()

            // This return leaves the whole function, so an undecodable stream gives null rather
            // than a bitmap.
            if (originalBitmap == null) {
                return null
            }

            // 确保Bitmap格式正确
            val bitmap = if (originalBitmap.config != Bitmap.Config.ARGB_8888) {
                // The copy is a new mutable ARGB_8888 bitmap, so from here on bitmap and
                // originalBitmap are different objects.
                originalBitmap.copy(Bitmap.Config.ARGB_8888, true)
            } else {
                originalBitmap
            }

            // The image and the filter must both be set before getBitmapWithFilterApplied, which
            // reads them from the shared gpuImage.
            gpuImage.setImage(bitmap)
            val filter = getFilterForStyle(style)
            gpuImage.setFilter(filter)
            
            // 获取处理结果
            val result = gpuImage.getBitmapWithFilterApplied()
            // When any check fails, the unfiltered bitmap is returned, and it may be the converted
            // copy rather than the decoded original.
            if (result != null && !result.isRecycled && result.width > 0 && result.height > 0) {
                // 检查结果是否是黑色（可能是损坏的）
                if (!isBlackBitmap(result)) {
                    // 清理原始bitmap
                    if (bitmap != originalBitmap && bitmap != result) {
                        // Only the converted copy is recycled, and only when the filtered result
                        // replaces it; when no conversion happened, bitmap is the original and is
                        // left alone.
                        bitmap.recycle()
                    }
                    result
                } else {
                    // 结果异常，返回原始图片
                    bitmap
                }
            } else {
                bitmap
            }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }
    
    /**
     * 从Bitmap处理图片
     * @param sourceBitmap 源图片
     * @param style 选择的风格类型
     * @return 处理后的Bitmap
     */
    @Synchronized
    fun processImage(sourceBitmap: Bitmap, style: FilterStyle): Bitmap {
        // Unlike the URI overload this never returns null: invalid input, a failed filter or any
        // exception all give back a bitmap, at worst sourceBitmap itself.
        return try {
            // A recycled or zero-sized source is returned as is without touching gpuImage.
            if (sourceBitmap.isRecycled || sourceBitmap.width <= 0 || sourceBitmap.height <= 0) {
                return sourceBitmap
            }
            
            // 确保Bitmap格式正确
            val bitmap = if (sourceBitmap.config != Bitmap.Config.ARGB_8888) {
                sourceBitmap.copy(Bitmap.Config.ARGB_8888, true)
            } else {
                sourceBitmap
            }
            
            gpuImage.setImage(bitmap)
            val filter = getFilterForStyle(style)
            gpuImage.setFilter(filter)
            
            // 获取处理结果
            val result = gpuImage.getBitmapWithFilterApplied()
            if (result != null && !result.isRecycled && result.width > 0 && result.height > 0) {
                // 检查结果是否是黑色（可能是损坏的）
                if (!isBlackBitmap(result)) {
                    // 清理原始bitmap
                    if (bitmap != sourceBitmap && bitmap != result) {
                        // The caller's sourceBitmap is never recycled here; only a copy made by
                        // the ARGB_8888 conversion can be.
                        bitmap.recycle()
                    }
                    result
                } else {
                    // 结果异常，返回原始图片
                    bitmap
                }
            } else {
                bitmap
            }
        } catch (e: Exception) {
            e.printStackTrace()
            sourceBitmap
        }
    }

    /**
     * 根据风格创建对应的滤镜
     */
    private fun getFilterForStyle(style: FilterStyle): GPUImageFilter {
        // The when has no else branch, so it must list every FilterStyle constant, and a new
        // constant will not compile until it gets a branch here.
        return when (style) {
            FilterStyle.MANGA_LINEART -> createMangaLineartFilter()
            FilterStyle.AMERICAN_COMIC -> createAmericanComicFilter()
            FilterStyle.HALFTONE -> createHalftoneFilter()
            FilterStyle.CHIBI -> createChibiFilter()
            FilterStyle.PIXEL_ART -> createPixelArtFilter()
            FilterStyle.WATERCOLOR -> createWatercolorFilter()
            FilterStyle.GLITCH -> createGlitchFilter()
            FilterStyle.VINTAGE_POSTER -> createVintagePosterFilter()
        }
    }

    /**
     * 日式简洁漫画风格：清晰锐利、纯净线条
     * 灰度化 + 高对比度 + 卷积增强边缘 + 锐化 + 提亮
     */
    private fun createMangaLineartFilter(): GPUImageFilter {
        // GPUImageFilterGroup runs its filters in list order, each taking the previous one's
        // output, so grayscale and contrast happen before edge detection.
        val filters = mutableListOf<GPUImageFilter>()
        
        // 1. 灰度化，准备提取线条
        filters.add(GPUImageGrayscaleFilter())
        
        // 2. 高对比度（让线条更清晰）
        filters.add(GPUImageContrastFilter(2.5f))
        
        // 3. 3x3卷积核增强边缘
        val edgeFilter = GPUImage3x3ConvolutionFilter()
        // The weights sum to 1.5 (9.5 minus eight times 1), so a flat area of value 0.4 becomes
        // 0.6 while edges are boosted much more.
        val edgeKernel = floatArrayOf(
            -1f, -1f, -1f,
            -1f,  9.5f, -1f,
            -1f, -1f, -1f
        )
        edgeFilter.setConvolutionKernel(edgeKernel)
        filters.add(edgeFilter)
        
        // 4. 锐化（让线条更锐利）
        val sharpenFilter = GPUImageSharpenFilter()
        sharpenFilter.setSharpness(2.0f)
        filters.add(sharpenFilter)
        
        // 5. 调整亮度（让线条更突出）
        filters.add(GPUImageBrightnessFilter(0.05f))
        
        // This style uses five filters, the longest chain of the eight styles.
        return GPUImageFilterGroup(filters)
    }

    /**
     * 美式漫画风格：饱和色彩、强对比
     * 强对比度 + 提亮 + RGB通道调整 + 轻微锐化
     */
    private fun createAmericanComicFilter(): GPUImageFilter {
        val filters = mutableListOf<GPUImageFilter>()
        
        // 1. 增加对比度（美式漫画的强对比）
        filters.add(GPUImageContrastFilter(2.0f))
        
        // 2. 增加亮度
        filters.add(GPUImageBrightnessFilter(0.1f))
        
        // 3. 调整RGB通道（增强红色和蓝色）
        filters.add(GPUImageRGBFilter(1.1f, 1.0f, 1.2f))
        
        // 4. 轻微锐化
        val sharpenFilter = GPUImageSharpenFilter()
        sharpenFilter.setSharpness(1.0f)
        filters.add(sharpenFilter)
        
        return GPUImageFilterGroup(filters)
    }

    /**
     * 报纸印刷风格：网点纹理、黑白对比强
     * 黑白化 + 高对比度 + 像素化（模拟网点）
     */
    private fun createHalftoneFilter(): GPUImageFilter {
        val filters = mutableListOf<GPUImageFilter>()
        
        // 1. 去除所有颜色，转为纯黑白（报纸没有颜色）
        filters.add(GPUImageGrayscaleFilter())
        
        // 2. 增加对比度（报纸的黑白境界更强烈）
        filters.add(GPUImageContrastFilter(1.5f))
        
        // 3. 像素化（模拟印刷网点）
        val pixelationFilter = GPUImagePixelationFilter()
        // 使用6像素作为网点大小
        pixelationFilter.setPixel(6f)
        filters.add(pixelationFilter)
        
        return GPUImageFilterGroup(filters)
    }

    /**
     * Q版可爱风：卡通可爱、色彩明快
     * 高饱和度 + 高亮度 + 轻微卡通化
     */
    private fun createChibiFilter(): GPUImageFilter {
        val filters = mutableListOf<GPUImageFilter>()
        
        // 1. 增加饱和度（卡通风格颜色更鲜艳）
        filters.add(GPUImageSaturationFilter(1.5f))
        
        // 2. 增加亮度（更明亮可爱）
        filters.add(GPUImageBrightnessFilter(0.1f))
        
        // 3. 卡通化效果（降低纹理，增强色块）
        val toonFilter = GPUImageSmoothToonFilter()
        // Lower threshold values mark more edges, and 10 quantization levels limit each colour
        // channel to 10 steps, which gives the flat colour areas.
        toonFilter.setThreshold(0.2f)
        toonFilter.setQuantizationLevels(10f)
        filters.add(toonFilter)
        
        return GPUImageFilterGroup(filters)
    }

    /**
     * 像素画风：像素化、方块感、复古游戏
     * 提高饱和度 + 像素化
     */
    private fun createPixelArtFilter(): GPUImageFilter {
        val filters = mutableListOf<GPUImageFilter>()
        
        // 1. 略微提高饱和度
        filters.add(GPUImageSaturationFilter(1.2f))
        
        // 2. 像素化处理（核心效果）
        val pixelationFilter = GPUImagePixelationFilter()
        // Twice the block size of the halftone style, so detail is coarser here.
        pixelationFilter.setPixel(12f) // 12x12像素块
        filters.add(pixelationFilter)
        
        return GPUImageFilterGroup(filters)
    }

    /**
     * 水彩渲染风：柔和光影
     * 提高饱和度 + 轻微模糊 + 增加对比度
     */
    private fun createWatercolorFilter(): GPUImageFilter {
        val filters = mutableListOf<GPUImageFilter>()
        
        // 1. 略微提高饱和度
        filters.add(GPUImageSaturationFilter(1.3f))
        
        // 2. 轻微模糊（水彩的柔和感）
        filters.add(GPUImageGaussianBlurFilter(2.0f))
        
        // 3. 增加对比度（水彩的层次感）
        filters.add(GPUImageContrastFilter(1.2f))
        
        return GPUImageFilterGroup(filters)
    }

    /**
     * 赛博故障风：故障感、科技质感
     * RGB通道调整 + 叠加混合 + 锐化
     */
    private fun createGlitchFilter(): GPUImageFilter {
        val filters = mutableListOf<GPUImageFilter>()
        
        // 1. RGB通道调整（增强红色和蓝色，减弱绿色）
        filters.add(GPUImageRGBFilter(1.4f, 0.8f, 1.2f))
        
        // 2. 叠加混合
        filters.add(GPUImageAddBlendFilter())
        
        // 3. 锐化（科技质感）
        val sharpenFilter = GPUImageSharpenFilter()
        sharpenFilter.setSharpness(2.0f)
        filters.add(sharpenFilter)
        
        return GPUImageFilterGroup(filters)
    }

    /**
     * 插画海报风：海报质感、艺术感
     * 降低饱和度 + 颜色矩阵调色 + 像素化 + 增加对比度
     */
    private fun createVintagePosterFilter(): GPUImageFilter {
        val filters = mutableListOf<GPUImageFilter>()
        
        // 1. 降低饱和度（海报风格）
        filters.add(GPUImageSaturationFilter(0.7f))
        
        // 2. 海报色调（4x4颜色矩阵）
        val colorMatrix = GPUImageColorMatrixFilter(1f, floatArrayOf(
            0.9f, 0.1f, 0.0f, 0.0f,
            0.3f, 0.8f, 0.0f, 0.0f,
            0.0f, 0.1f, 0.9f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f
        ))
        filters.add(colorMatrix)
        
        // 3. 版画效果（像素化）
        val pixelationFilter = GPUImagePixelationFilter()
        // A 2-pixel block only slightly roughens the image, unlike the 6- and 12-pixel settings of
        // the other styles.
        pixelationFilter.setPixel(2f)
        filters.add(pixelationFilter)
        
        // 4. 增加对比度（海报风格）
        filters.add(GPUImageContrastFilter(1.2f))
        
        return GPUImageFilterGroup(filters)
    }

    /**
     * 检查Bitmap是否是黑色的（可能是损坏的）
     * 通过采样多个像素点来判断
     */
    private fun isBlackBitmap(bitmap: Bitmap): Boolean {
        val width = bitmap.width
        val height = bitmap.height
        
        // Below 10 pixels, width / sampleSize or height / sampleSize would be 0, and a step of 0
        // throws IllegalArgumentException; such small bitmaps are treated as not black.
        if (width < 10 || height < 10) return false
        
        // 宽高各按约1/10的步长采样
        var blackPixels = 0
        // The sample count varies, so the threshold is 90% of the samples taken. A 100x100 bitmap
        // gives step 10 and 10x10 = 100 samples. Width 105 also gives step 10 but x = 0..100,
        // which is 11 columns. Width 19 gives step 1 and 19 columns.
        var samples = 0
        val sampleSize = 10
        
        // The step is the integer quotient, so a 100x250 bitmap samples every 10th column and
        // every 25th row.
        for (x in 0 until width step (width / sampleSize)) {
            for (y in 0 until height step (height / sampleSize)) {
                val pixel = bitmap.getPixel(x, y)
                samples++
                val r = android.graphics.Color.red(pixel)
                val g = android.graphics.Color.green(pixel)
                val b = android.graphics.Color.blue(pixel)
                
                // 如果RGB平均值接近0，认为是黑色
                if ((r + g + b) / 3 < 20) {
                    blackPixels++
                }
            }
        }
        
        // 黑色采样点超过90%，认为整个图片是黑色的
        return blackPixels > samples * 0.9
    }

    /**
     * 滤镜风格枚举
     */
    enum class FilterStyle {
        /**
         * 日式简洁漫画风格
         * ID: 1
         */
        MANGA_LINEART,
        
        /**
         * 美式漫画风格
         * ID: 2
         */
        AMERICAN_COMIC,
        
        /**
         * 报纸印刷风格
         * ID: 3
         */
        HALFTONE,
        
        /**
         * Q版可爱风
         * ID: 4
         */
        CHIBI,
        
        /**
         * 像素画风
         * ID: 5
         */
        PIXEL_ART,
        
        /**
         * 水彩渲染风
         * ID: 6
         */
        WATERCOLOR,
        
        /**
         * 赛博故障风
         * ID: 7
         */
        GLITCH,
        
        /**
         * 插画海报风
         * ID: 8
         */
        VINTAGE_POSTER
    }
}

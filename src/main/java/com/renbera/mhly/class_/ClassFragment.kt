/*
 * Lets the user pick a gallery image, preview it through one of eight comic styles, and save the
 * filtered result to the device gallery. A tap on the image container checks storage permission
 * (showing a dialog and a permission request if needed), then opens the picker; the picker result
 * sets selectedImageUri and loadSelectedImage decodes originalBitmap. previewWithFilter runs
 * ImageFilterManager.processImage on a background thread and posts the result into
 * processedBitmap, with previewCount dropping results that a newer preview or image has replaced.
 * Saving needs a finished preview, may first wait for a reward ad, and writes a JPEG through
 * MediaStore or a DCIM file depending on the Android version.
 */
package com.renbera.mhly.class_

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.renbera.mhly.R
import com.renbera.mhly.SerialConfig
import com.renbera.mhly.ad.AdUtil
import com.renbera.mhly.base.EngineFragment
import com.renbera.mhly.class_.adapter.StyleAdapter
import com.renbera.mhly.class_.bean.ImageStyleBean
import com.renbera.mhly.class_.bean.StyleType
import com.renbera.mhly.databinding.FragmentClassBinding
import com.renbera.mhly.utils.PerMissionDialog
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Hosts both style lists and the image area; all listeners and state are set up in initView, and
 * the two adapters are released in onDestroyView.
 */
class ClassFragment : EngineFragment<FragmentClassBinding>(R.layout.fragment_class) {

    /**
     * Created in initView and used only from the preview's background thread.
     */
    private lateinit var filterManager: ImageFilterManager
    /**
     * Set only by the gallery result; non-null makes a style tap start a preview at once and is
     * required by preview, reset and save.
     */
    private var selectedImageUri: Uri? = null
    /**
     * Full-size decode of the picked image that every preview filters; if loading throws, it keeps
     * the previous image's bitmap.
     */
    private var originalBitmap: Bitmap? = null
    /**
     * The latest accepted filter result and the only bitmap that saving writes.
     */
    private var processedBitmap: Bitmap? = null
    // Counts previews and picked images, so only the latest preview's result is kept.
    private var previewCount = 0

    // 风格选择管理器
    private lateinit var styleSelectionManager: StyleSelectionManager

    private var permissionPrefs: SharedPreferences? = null
    /**
     * Built once on first need and reused; its callback and tips are set again on every show.
     */
    private var mPerMissionDialog: PerMissionDialog? = null

    /**
     * Assigned in initClassicStyleList and initFunnyStyleList, and handed together to
     * StyleSelectionManager.
     */
    private lateinit var classicStyleAdapter: StyleAdapter
    private lateinit var funnyStyleAdapter: StyleAdapter

    /**
     * Both adapters must exist before StyleSelectionManager is built from them; their click
     * lambdas read styleSelectionManager only when a style is tapped, so assigning it afterwards
     * works.
     */
    override fun initView() {
        filterManager = ImageFilterManager(requireContext())

        // 初始化经典风格列表
        initClassicStyleList()

        // 初始化搞笑风格列表
        initFunnyStyleList()

        // 初始化风格选择管理器
        styleSelectionManager = StyleSelectionManager(classicStyleAdapter, funnyStyleAdapter)

        // 图片选择点击事件
        binding.cvImageContainer.setOnClickListener {
            // The permission check runs on every tap, so a granted permission opens the picker
            // directly and a missing one shows the dialog again.
            checkManagePermissions(onPermissionGranted = ::openGalleryWithPermission)
        }

        // 保存按钮点击事件
        binding.tvSave.setOnClickListener {
            // When adFlag is 1, saving happens only after the reward ad reports success. On
            // failure no image is saved and the user is told so.
            if (SerialConfig.adFlag == 1) {
                // The save is deferred into the ad callbacks, so it runs later on whatever thread
                // AdUtil calls them from.
                AdUtil.requestRewardAd(requireActivity(), object : AdUtil.AdListener {
                    override fun onSuccess() {
                        // 保存图片到相册
                        saveImage()
                    }

                    override fun onFailure() {
                        Toast.makeText(context, "广告加载失败，图片未保存", Toast.LENGTH_SHORT).show()
                    }
                })
            } else {
                // 保存图片到相册
                saveImage()
            }
        }

    }

    /**
     * Classic styles use ids 1 to 4 and funny styles 5 to 8, so ids stay distinct across both
     * lists.
     */
    private fun initClassicStyleList() {
        val styles = listOf(
            ImageStyleBean(1, "日漫线稿", R.mipmap.ic_simple, StyleType.CLASSIC),
            ImageStyleBean(2, "美漫明暗", R.mipmap.ic_simple, StyleType.CLASSIC),
            ImageStyleBean(3, "网点底纹", R.mipmap.ic_simple, StyleType.CLASSIC),
            ImageStyleBean(4, "Q版大头", R.mipmap.ic_simple, StyleType.CLASSIC)
        )

        // A tap records the choice in the shared manager first, so the preview below sees the new
        // style.
        classicStyleAdapter = StyleAdapter(styles) { style ->
            // 使用管理器处理风格选择
            styleSelectionManager.selectClassicStyle(style)

            // 如果已有图片，直接预览
            if (selectedImageUri != null) {
                // previewWithFilter also needs originalBitmap and shows a toast instead of running
                // if the decode gave no bitmap.
                previewWithFilter()
            }
        }

        // Horizontal, non-reversed row; the funny list below is set up the same way.
        binding.rvClassicStyle.apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = classicStyleAdapter
        }
    }

    private fun initFunnyStyleList() {
        // 创建搞笑风格列表数据
        val funnyImages = listOf(
            ImageStyleBean(5, "像素游戏", R.mipmap.ic_simple, StyleType.FUNNY),
            ImageStyleBean(6, "水彩手绘", R.mipmap.ic_simple, StyleType.FUNNY),
            ImageStyleBean(7, "故障艺术", R.mipmap.ic_simple, StyleType.FUNNY),
            ImageStyleBean(8, "老海报", R.mipmap.ic_simple, StyleType.FUNNY)
        )

        funnyStyleAdapter = StyleAdapter(funnyImages) { style ->
            // 使用管理器处理风格选择
            styleSelectionManager.selectFunnyStyle(style)

            // 如果已有图片，直接预览
            if (selectedImageUri != null) {
                previewWithFilter()
            }
        }
        binding.rvFunnyStyle.apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = funnyStyleAdapter
        }
    }

    /**
     * 加载选中的图片
     */
    private fun loadSelectedImage(uri: Uri) {
        // The previous image's result no longer applies, even while its preview still runs.
        processedBitmap = null
        // Bumping the counter makes any running preview stale: with previewCount at 2 while
        // preview 2 runs, picking an image makes it 3, so preview 2's result is dropped.
        previewCount++
        try {
            // 隐藏占位图
            binding.flImagePlaceholder.visibility = View.GONE

            // 加载图片
            Glide.with(binding.ivSelectedImage.context)
                .load(uri.toString())
                .apply(RequestOptions().centerCrop())
                .into(binding.ivSelectedImage)

            // 加载Bitmap用于处理
            val inputStream = requireContext().contentResolver.openInputStream(uri)
            // The stream is closed after the decode; if opening or decoding throws, the catch
            // below runs and the stream is not closed here.
            originalBitmap = BitmapFactory.decodeStream(inputStream)
            inputStream?.close()

            // 如果已选择风格，立即预览
            if (styleSelectionManager.getSelectedStyle() != null) {
                // Picking an image after a style is chosen previews immediately, so the user need
                // not tap the style again.
                previewWithFilter()
            }
        } catch (e: Exception) {
            // The placeholder may already be hidden at this point, and processedBitmap stays
            // cleared.
            e.printStackTrace()
            Toast.makeText(context, "加载图片失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 预览滤镜效果
     */
    private fun previewWithFilter() {
        // Both the uri and the decoded bitmap are required, since a picked image whose decode
        // failed has a uri but no bitmap.
        if (selectedImageUri == null || originalBitmap == null) {
            Toast.makeText(context, "请先选择一张图片", Toast.LENGTH_SHORT).show()
            return
        }

        // 获取当前选中的风格
        val currentStyle = styleSelectionManager.getFilterStyle()
        if (currentStyle == null) {
            Toast.makeText(context, "请选择一种风格", Toast.LENGTH_SHORT).show()
            return
        }

        // 显示进度条
        binding.progressBar.visibility = View.VISIBLE
        // Each preview takes a fresh number: two quick taps capture 4 and 5, so only the second
        // result, matching previewCount 5, is shown.
        val count = ++previewCount

        // 在后台线程处理图片
        Thread {
            // Work runs on a plain thread; results reach the UI through activity.runOnUiThread,
            // and if the activity is gone the update is skipped.
            try {
                // 处理图片
                val result = filterManager.processImage(originalBitmap!!, currentStyle)

                // 在主线程更新UI
                activity?.runOnUiThread {
                    // The progress bar is hidden before the staleness check, so any finished
                    // preview hides it.
                    binding.progressBar.visibility = View.GONE
                    // A later preview or a newly picked image replaces this result.
                    if (count != previewCount) return@runOnUiThread
                    // Only the current preview may set processedBitmap, which is what save later
                    // writes.
                    processedBitmap = result

                    processedBitmap?.let { bitmap ->
                        // 显示处理后的图片
                        Glide.with(binding.ivSelectedImage.context)
                            .load(bitmap)
                            .apply(RequestOptions().centerCrop())
                            .into(binding.ivSelectedImage)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // A failed preview leaves processedBitmap unchanged.
                activity?.runOnUiThread {
                    binding.progressBar.visibility = View.GONE
                    Toast.makeText(context, "处理图片失败", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * 重置图片到原始状态
     */
    private fun resetImage() {
        // Showing the original again and clearing processedBitmap means save asks for a new
        // preview afterwards.
        if (selectedImageUri == null) return

        // 重新加载原始图片
        Glide.with(binding.ivSelectedImage.context)
            .load(selectedImageUri)
            .apply(RequestOptions().centerCrop())
            .into(binding.ivSelectedImage)

        // 清空处理后的图片
        processedBitmap = null
    }

    /**
     * Registered as a field initializer so the launcher exists before the fragment starts, as the
     * Activity Result API requires; a cancelled pick or empty data leaves all state unchanged.
     */
    private val galleryLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.data?.let {
                    selectedImageUri = it
                    // 加载选中的图片
                    loadSelectedImage(it)
                }
            }
        }

    /**
     * 检测存储权限
     */
    private fun checkManagePermissions(onPermissionGranted: () -> Unit) {
        // The single permission asked for is MANAGE_EXTERNAL_STORAGE, both here and in the
        // dialog's request.
        val permissionList = mutableListOf<String>().apply {
            add(Permission.MANAGE_EXTERNAL_STORAGE)
        }
        // Only a missing permission shows the explanation dialog; the callback runs only when it
        // is already granted.
        if (!XXPermissions.isGranted(requireActivity(), permissionList)) {
            showPerMissionDialog()
        } else {
            onPermissionGranted.invoke()
        }
    }

    private fun showPerMissionDialog() {
        if (mPerMissionDialog == null) {
            mPerMissionDialog = PerMissionDialog.buildDialog(requireActivity())
        }
        mPerMissionDialog?.setTipsDialogCallBack(object : PerMissionDialog.TipsDialogCallBack {
            override fun onAction() {
                // The system request starts only after the user accepts the dialog.
                requestPermissionList(mutableListOf(Permission.MANAGE_EXTERNAL_STORAGE))
            }

            // Cancelling the dialog does nothing, so the user stays on the screen with no picker.
            override fun onCancel() {
            }
        })
        mPerMissionDialog?.setTips("尊敬的用户，用于图片编辑等场景体验，需要您的存储权限")
        mPerMissionDialog?.show()
    }

    private fun requestPermissionList(permissionList: MutableList<String>) {
        // XXPermissions reports back through the callback; only the granted branch continues to
        // the picker.
        XXPermissions.with(this).permission(permissionList)
            .request(object : OnPermissionCallback {
                override fun onGranted(
                    permissions: MutableList<String>,
                    allGranted: Boolean
                ) {

                    // The picker opens from here after the request is granted; denial shows
                    // nothing.
                    openGalleryWithPermission()
                }

                override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {

                }
            })
    }

    private fun openGalleryWithPermission() {
        Log.d(TAG, "打开相册选择图片")
        // 打开相册
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        // The result arrives in galleryLauncher's callback.
        galleryLauncher.launch(intent)
    }

    /**
     * 保存图片到相册
     */
    private fun saveImage() {
        // Checks run in order: image, then style, then a finished preview, each with its own
        // toast.
        if (selectedImageUri == null) {
            Toast.makeText(context, "请先选择一张图片", Toast.LENGTH_SHORT).show()
            return
        }

        val selectedStyle = styleSelectionManager.getSelectedStyle()
        if (selectedStyle == null) {
            Toast.makeText(context, "请选择一种风格", Toast.LENGTH_SHORT).show()
            return
        }

        // processedBitmap is set only when a preview finishes and cleared by resetImage and by a
        // newly picked image, so the user must preview again after either before saving.
        if (processedBitmap == null) {
            Toast.makeText(context, "请先预览效果", Toast.LENGTH_SHORT).show()
            return
        }

        // Writing happens off the main thread in the method below.
        saveImageToGalleryWithPermission()
    }

    /**
     * 在后台线程保存到相册
     */
    private fun saveImageToGalleryWithPermission() {
        // 显示进度
        binding.progressBar.visibility = View.VISIBLE

        // 在后台线程保存图片
        Thread {
            try {
                // Reads the style again on the background thread to name the file.
                val selectedStyle = styleSelectionManager.getSelectedStyle()
                // The style name goes into the file name, with a fixed fallback when no style is
                // selected.
                val file = saveImageToGallery(processedBitmap!!, selectedStyle?.name ?: "未知风格")

                activity?.runOnUiThread {
                    binding.progressBar.visibility = View.GONE
                    // A null file means saveImageToGallery failed or the fragment was detached.
                    if (file != null) {
                        Toast.makeText(context, "图片已保存到相册", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(context, "保存图片失败", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                activity?.runOnUiThread {
                    binding.progressBar.visibility = View.GONE
                    Toast.makeText(context, "保存图片失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * 实际保存图片到相册
     */
    private fun saveImageToGallery(bitmap: Bitmap, styleName: String): File? {
        // A detached fragment has no context, so nothing is written and the caller reports
        // failure.
        val context = context ?: return null

        try {
            // 创建文件名
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            // Pattern is IMG_ plus a yyyyMMdd_HHmmss stamp plus the style name, e.g.
            // IMG_<stamp>_Q版大头.jpg for the Q版大头 style.
            val fileName = "IMG_${timeStamp}_${styleName}.jpg"

            // 方法1：使用 MediaStore API（Android 10+）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // IS_PENDING 1 keeps the new entry out of gallery queries until the JPEG is fully
                // written.
                val contentValues = android.content.ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/漫画风格")
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }

                val contentResolver = context.contentResolver
                // insert can return null; the let block is then skipped and the method returns
                // null.
                val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

                uri?.let {
                    // 写入图片
                    contentResolver.openOutputStream(it).use { outputStream ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                    }

                    // 取消待处理状态，使图片在相册中可见
                    contentValues.clear()
                    // Clearing first means the update changes only IS_PENDING, which makes the
                    // image visible.
                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    contentResolver.update(it, contentValues, null, null)

                    // The returned File only wraps the content uri's path; the caller uses it just
                    // to tell success from failure.
                    return File(it.path ?: "")
                }
            } else {
                // 方法2：旧版本兼容（Android 9及以下）
                val imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                val comicsDir = File(imagesDir, "漫画风格")
                if (!comicsDir.exists()) {
                    comicsDir.mkdirs()
                }

                val imageFile = File(comicsDir, fileName)
                val outputStream = FileOutputStream(imageFile)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                outputStream.flush()
                outputStream.close()

                // 通知相册更新
                val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                // The scanner broadcast lets the gallery list the new file, which a plain file
                // write does not do.
                scanIntent.data = Uri.fromFile(imageFile)
                context.sendBroadcast(scanIntent)

                return imageFile
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Reached when MediaStore gave no uri or any step threw.
        return null
    }

    override fun initData() {

    }

    /**
     * Releasing both adapters with the view keeps them from outliving the binding they were
     * attached to.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        classicStyleAdapter.release()
        funnyStyleAdapter.release()
    }

    companion object {
        private const val TAG = "ClassFragment"
    }

}

/*
 * Lets the user type a caption, pick one of three speech-bubble backgrounds, and watch a live
 * preview whose image view is resized and re-centred as the text changes. Saving snapshots the
 * preview container, crops the snapshot to the bubble, and writes a JPEG into a Pictures
 * subfolder. Text edits, style taps and onResume all lead to updatePreview, which reads the
 * current style from styleSelectionManager. Saving first checks MANAGE_EXTERNAL_STORAGE. When
 * SerialConfig.adFlag is 1, a reward ad must succeed before saveImage runs. The adapter and
 * selection manager are lateinit and are created in initDialogStyleList, so updatePreview relies
 * on that having run.
 */
package com.renbera.mhly.create

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.renbera.mhly.R
import com.renbera.mhly.SerialConfig
import com.renbera.mhly.ad.AdUtil
import com.renbera.mhly.base.EngineFragment
import com.renbera.mhly.create.adapter.DialogStyleAdapter
import com.renbera.mhly.create.bean.DialogStyleBean
import com.renbera.mhly.create.bean.DialogStyleType
import com.renbera.mhly.databinding.FragmentCreateBinding
import com.renbera.mhly.utils.PerMissionDialog
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class CreateFragment : EngineFragment<FragmentCreateBinding>(R.layout.fragment_create) {
    /**
     * Created in initDialogStyleList with a click callback that updates the selection and then
     * redraws the preview.
     */
    private lateinit var dialogStyleAdapter: DialogStyleAdapter
    /**
     * Holds the chosen style. updatePreview draws nothing new while its selectedStyle is null.
     */
    private lateinit var styleSelectionManager: DialogStyleSelectionManager
    private lateinit var permissionPrefs: SharedPreferences
    /**
     * Built on first use and kept afterwards, so repeated save taps reuse one dialog instance.
     */
    private var mPerMissionDialog: PerMissionDialog? = null

    companion object {
        private const val PREF_NAME = "permission_prefs"
    }

    /**
     * Redraws the preview each time the fragment returns to the foreground, so it matches the
     * current text and style.
     */
    override fun onResume() {
        super.onResume()
        updatePreview()
    }

    override fun initView() {
        permissionPrefs =
            requireContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        initDialogStyleList()
        // The save action runs only once the storage permission is held. Without it, the
        // permission dialog appears, and the same ad-gated save is repeated from
        // requestPermissionList's onGranted.
        binding.tvSave.setOnClickListener {
            checkManagePermissions{
                // With adFlag 1 the image is saved only after the ad reports success. A failure
                // leaves nothing saved and says so.
                if (SerialConfig.adFlag == 1){
                    AdUtil.requestRewardAd(requireActivity(),object :AdUtil.AdListener{
                        override fun onSuccess() {
                            saveImage()
                        }

                        override fun onFailure() {
                            Toast.makeText(context, "广告加载失败，图片未保存", Toast.LENGTH_SHORT).show()
                        }

                    })
                }else{
                    saveImage()
                }
            }

        }
        // Only onTextChanged does work. It keeps the counter and the preview in step with every
        // edit.
        binding.etDialogText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?, start: Int, count: Int, after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?, start: Int, before: Int, count: Int
            ) {
                // A null sequence counts as 0 characters.
                updateTextCount(s?.length ?: 0)
                updatePreview()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
    }

    private fun initDialogStyleList() {
        // The list order matters: the first entry becomes the initial selection below.
        val styleList = mutableListOf(
            DialogStyleBean(
                id = 1,
                name = "爆炸形",
                backgroundResId = R.mipmap.dialog_explosion,
                type = DialogStyleType.BUBBLE
            ), DialogStyleBean(
                id = 2,
                name = "云朵形",
                backgroundResId = R.drawable.dialog_cloud,
                type = DialogStyleType.CLOUD
            ), DialogStyleBean(
                id = 3,
                name = "锯齿状",
                backgroundResId = R.drawable.dialog_zigzag,
                type = DialogStyleType.ZIGZAG
            )
        )

        // The lambda refers to styleSelectionManager before that field is assigned on the next
        // line. This works because the lambda runs only on a later click.
        dialogStyleAdapter = DialogStyleAdapter(styleList) { selectedStyle ->
            styleSelectionManager.selectDialogStyle(selectedStyle)
            updatePreview()
        }
        styleSelectionManager = DialogStyleSelectionManager(dialogStyleAdapter)
        // The style list scrolls horizontally.
        binding.rvDialogStyle.apply {
            layoutManager =
                LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false)
            adapter = dialogStyleAdapter
        }

        // Preselects the first style so the preview has a background straight away. The adapter's
        // highlighted position is set separately from the manager's selection.
        if (styleList.isNotEmpty()) {
            styleSelectionManager.selectDialogStyle(styleList[0])
            dialogStyleAdapter.setSelectedPosition(0)
        }
    }

    override fun initData() {}

    private fun updateTextCount(count: Int) {
        // Shows the length against 50, e.g. "12/50". Nothing in this method limits the input.
        binding.tvTextCount.text = "$count/50"
    }

    /**
     * Applies the style's background and padding, then sizes the bubble from the text and keeps it
     * roughly where it was inside the container.
     */
    private fun updatePreview() {
        val text = binding.etDialogText.text.toString()
        val selectedStyle = styleSelectionManager.selectedStyle

        selectedStyle?.let { style ->
            binding.ivDialogPreview.setImageResource(style.backgroundResId)
            binding.tvDialogPreview.text = text

            // Padding values are raw pixels and differ by style, so the text sits inside the drawn
            // shape. ZIGZAG uses no vertical padding.
            when (style.type) {
                DialogStyleType.BUBBLE -> {
                    binding.tvDialogPreview.setTextColor(android.graphics.Color.BLACK)
                    val topPadding = 120; val otherPadding = 160
                    binding.tvDialogPreview.setPadding(
                        otherPadding, topPadding, otherPadding, 80
                    )
                }

                DialogStyleType.CLOUD -> {
                    binding.tvDialogPreview.setTextColor(android.graphics.Color.BLACK)
                    val paddingLarge = 240; val paddingTop = 260
                    binding.tvDialogPreview.setPadding(
                        paddingLarge, paddingTop, paddingLarge, 120
                    )
                }

                DialogStyleType.ZIGZAG -> {
                    binding.tvDialogPreview.setTextColor(android.graphics.Color.BLACK)
                    val padding = 160
                    binding.tvDialogPreview.setPadding(padding, 0, padding, 0)
                }
            }

            // These are 0 before the container is first laid out. They are read here, before the
            // resize, and reused later for clamping.
            val containerWidth = binding.flPreviewContainer.width
            val containerHeight = binding.flPreviewContainer.height

            // Falls back to the dimension resources when the view has not been measured yet.
            val ivWidth = if (binding.ivDialogPreview.width > 0) {
                binding.ivDialogPreview.width
            } else {
                resources.getDimensionPixelSize(R.dimen.dialog_preview_width)
            }
            val ivHeight = if (binding.ivDialogPreview.height > 0) {
                binding.ivDialogPreview.height
            } else {
                resources.getDimensionPixelSize(R.dimen.dialog_preview_height)
            }

            // An x or y of exactly 0 is treated as not yet positioned, so the container's centre
            // is used instead. The half-size uses integer division.
            val centerX = if (binding.ivDialogPreview.x != 0f) {
                binding.ivDialogPreview.x + (ivWidth / 2)
            } else {
                containerWidth / 2f
            }
            val centerY = if (binding.ivDialogPreview.y != 0f) {
                binding.ivDialogPreview.y + (ivHeight / 2)
            } else {
                containerHeight / 2f
            }

            if (text.isNotEmpty()) {
                val minWidth = resources.getDimensionPixelSize(R.dimen.dialog_preview_min_width)
                // The upper bound is twice the default preview width plus 200 px.
                val maxWidth = resources.getDimensionPixelSize(R.dimen.dialog_preview_width) * 2+200
                val textLength = text.length
                // Counts newline-separated segments, so "a\nb" gives 2 and text without a newline
                // gives 1.
                val lineCount = text.split("\n").size
                val isNeedWrap = isTextNeedWrap(text)
                // Wrapped or multi-line text gets a fixed width of minWidth + 450. A single short
                // line grows by 22 px per character: with a minWidth of 300, 10 characters give
                // 520. Both results are capped at maxWidth.
                val previewWidth = if (isNeedWrap || lineCount > 1) {
                    val containerMaxWidth = minWidth + 450
                    min(maxWidth, max(minWidth, containerMaxWidth))
                } else {
                    val containerSizeWidth = minWidth + textLength * 22
                    min(maxWidth, max(minWidth, containerSizeWidth))
                }

                val minHeight = resources.getDimensionPixelSize(R.dimen.dialog_preview_min_height)
                // When wrapping, the count assumes about 15 characters per line. For example, 31
                // characters on one line give ceil(31/15.0) = 3 lines.
                val effectiveLineCount = if (isNeedWrap) {
                    val maxLineByLength = ceil(textLength / 15.0).toInt()
                    max(lineCount, maxLineByLength)
                } else {
                    lineCount
                }

                // The when covers every style type. CLOUD gets 200 px of extra room and the others
                // get 100.
                val additionalSpace = when (style.type) {
                    DialogStyleType.CLOUD -> 200
                    DialogStyleType.BUBBLE, DialogStyleType.ZIGZAG -> 100
                }

                val lineHeight = 60
                // Example: 3 effective lines with CLOUD give minHeight + 180 + 200.
                val calculatedHeight = minHeight + effectiveLineCount * lineHeight + additionalSpace
                val finalHeight = max(minHeight, calculatedHeight)

                val layoutParams = binding.ivDialogPreview.layoutParams
                layoutParams.width = previewWidth
                layoutParams.height = finalHeight
                binding.ivDialogPreview.layoutParams = layoutParams

                // Posting defers the work until after the new layout params have been applied. The
                // nested post then positions the view after any further relayout of the container.
                binding.flPreviewContainer.post {
                    if (finalHeight > binding.flPreviewContainer.height) {
                        binding.flPreviewContainer.requestLayout()
                    }
                    // Keep the preview around its previous centre, clamped inside the container
                    binding.ivDialogPreview.post {
                        // Centres the resized view on the centre captured before the resize, then
                        // clamps it inside the container. Example: container width 1000, preview
                        // width 600, centerX 900 gives newX 600, which is clamped to 400. A
                        // preview wider than the container ends at x 0.
                        val newX = centerX - previewWidth / 2
                        val newY = centerY - finalHeight / 2
                        val maxX = containerWidth.toFloat()
                        val maxY = containerHeight.toFloat()

                        binding.ivDialogPreview.x = max(
                            0f, min(newX, maxX - previewWidth)
                        )
                        binding.ivDialogPreview.y = max(
                            0f, min(newY, maxY - finalHeight)
                        )
                    }
                }
            } else {
                // Empty text restores the default size but leaves the position as it is.
                binding.ivDialogPreview.layoutParams.width =
                    resources.getDimensionPixelSize(R.dimen.dialog_preview_width)
                binding.ivDialogPreview.layoutParams.height =
                    resources.getDimensionPixelSize(R.dimen.dialog_preview_height)
            }
            // Needed because the params above were changed in place; without it the new size may
            // not be applied.
            binding.ivDialogPreview.requestLayout()
        }
    }

    /**
     * Wrapping is assumed when the text has any newline or more than 15 characters.
     */
    private fun isTextNeedWrap(text: String): Boolean = when {
        text.isEmpty() -> false
        text.contains("\n") -> true
        text.length > 15 -> true
        else -> false
    }
    /**
     * Shared entry point after the permission and ad steps, used by both the save button and the
     * permission callback.
     */
    internal fun saveImage(){
        saveImageToGalleryWithPermission()
    }
    private fun saveImageToGalleryWithPermission() {
        // Returns early when capture fails. capturePreviewView has already shown the reason.
        val bitmap = capturePreviewView() ?: return
        val croppedBitmap = cropDialogBitmap(bitmap)
        try {
            // The timestamp has second precision, so names are unique only to the second.
            val fileName =
                "COMIC_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(java.util.Date())}.jpg"
            // From Android Q the image goes through MediaStore with a relative path. Older
            // versions write the file directly and then broadcast a media scan.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    put(
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/漫画台词"
                    )
                }
                // If the insert yields no URI, the method returns with no message shown.
                val uri =
                    requireContext().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                        ?: return
                // A null stream skips the write and the success toast. use closes the stream even
                // if compress throws.
                requireContext().contentResolver.openOutputStream(uri)?.use { outputStream ->
                    croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                    outputStream.flush()
                    Toast.makeText(context, "图片已保存到相册", Toast.LENGTH_SHORT).show()
                }
            } else {
                val publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                // The subfolder is created on demand. mkdirs failing would surface as an exception
                // from FileOutputStream.
                val comicDir = File(publicDir, "漫画台词")
                if (!comicDir.exists()) {
                    comicDir.mkdirs()
                }
                val imageFile = File(comicDir, fileName)
                FileOutputStream(imageFile).use { outputStream ->
                    croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                    outputStream.flush()
                    // The scan broadcast lets the gallery index the new file on these older
                    // versions.
                    val intent = android.content.Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                    intent.data = Uri.fromFile(imageFile)
                    requireContext().sendBroadcast(intent)
                    Toast.makeText(context, "图片已保存到相册", Toast.LENGTH_SHORT).show()
                }
            }
            // Bitmap.createBitmap can hand back the source bitmap itself, so the crop is recycled
            // only when it is a separate object.
            if (croppedBitmap != bitmap) croppedBitmap.recycle()

        } catch (e: Exception) {
            // Any failure during insert, open or write ends here and reports the exception
            // message.
            e.printStackTrace()
            Toast.makeText(context, "保存失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The capture is the container drawn from its own top-left corner. So the image view's window
     * position minus the container's window position gives the crop origin within the bitmap.
     */
    private fun cropDialogBitmap(originalBitmap: Bitmap): Bitmap {
        val ivDialogPreview = binding.ivDialogPreview
        val ivLocation = IntArray(2).apply { ivDialogPreview.getLocationInWindow(this) }
        val containerLocation =
            IntArray(2).apply { binding.flPreviewContainer.getLocationInWindow(this) }
        // Example: view at window (150, 400) and container at (50, 300) give a crop origin of
        // (100, 100).
        val relativeX = ivLocation[0] - containerLocation[0]
        val relativeY = ivLocation[1] - containerLocation[1]
        val left = max(0, relativeX)
        val top = max(0, relativeY)
        // Width and height are trimmed to stay inside the bitmap. With left 100 on a 1000 px
        // bitmap, a 600 px view stays 600.
        val cropWidth = min(ivDialogPreview.width, originalBitmap.width - left)
        val cropHeight = min(ivDialogPreview.height, originalBitmap.height - top)


        // A non-positive size or a failed crop falls back to the whole uncropped capture.
        return if (cropWidth > 0 && cropHeight > 0) {
            try {
                Bitmap.createBitmap(originalBitmap, left, top, cropWidth, cropHeight)
            } catch (e: Exception) {
                e.printStackTrace()
                originalBitmap
            }
        } else {
            originalBitmap
        }
    }

    private fun capturePreviewView(): Bitmap? {
        // Captures the whole container, not just the bubble, so cropDialogBitmap can trim it
        // afterwards.
        val view = binding.flPreviewContainer
        // A zero size means the container has not been laid out yet. createBitmap would throw on
        // it, so the user is told instead.
        if (view.width == 0 || view.height == 0) {
            Toast.makeText(context, "预览视图尚未准备好", Toast.LENGTH_SHORT).show()
            return null
        }
        return try {
            Bitmap.createBitmap(
                view.width, view.height, Bitmap.Config.ARGB_8888
            ).apply {
                val canvas = Canvas(this)
                // Drawing into a canvas renders the current view tree, including the preview's
                // latest size and position.
                view.draw(canvas)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "截图失败: ${e.message}", Toast.LENGTH_SHORT).show()
            null
        }
    }
    /**
     * The callback runs only if the permission is already granted. Otherwise the dialog flow takes
     * over, and saving continues from requestPermissionList's onGranted.
     */
    private fun checkManagePermissions(onPermissionGranted: () -> Unit) {
        // The only permission checked is all-files storage access.
        val permissionList = mutableListOf<String>().apply {
            add(Permission.MANAGE_EXTERNAL_STORAGE)
        }
        if (!XXPermissions.isGranted(requireActivity(), permissionList)) {
            showPerMissionDialog()
        } else {
            onPermissionGranted()
        }
    }

    private fun showPerMissionDialog() {
        // The dialog is built once, but its callback is replaced on every show, each time with the
        // same behaviour.
        if (mPerMissionDialog == null) {
            mPerMissionDialog = PerMissionDialog.buildDialog(requireActivity())
        }
        mPerMissionDialog?.setTipsDialogCallBack(object : PerMissionDialog.TipsDialogCallBack {
            // Confirming in the dialog starts the system permission request.
            override fun onAction() {
                val permissionList = mutableListOf<String>().apply {
                    add(Permission.MANAGE_EXTERNAL_STORAGE)
                }
                requestPermissionList(permissionList)
            }

            // Cancelling just leaves nothing saved.
            override fun onCancel() {
            }
        })
        mPerMissionDialog?.setTips("尊敬的用户，用于图片编辑等场景体验，需要您的存储权限")
        mPerMissionDialog?.show()
    }

    private fun requestPermissionList(permissionList: MutableList<String>) {
        // The request is tied to this fragment, and its result arrives through the callback below.
        XXPermissions.with(this)
            .permission(permissionList)
            .request(object : OnPermissionCallback {
                // Mirrors the save button's ad branch, so a newly granted permission leads
                // straight into the same save path.
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    if (SerialConfig.adFlag == 1){
                        AdUtil.requestRewardAd(requireActivity(),object :AdUtil.AdListener{
                            override fun onSuccess() {
                                saveImage()
                            }

                            override fun onFailure() {
                                Toast.makeText(context, "广告加载失败，图片未保存", Toast.LENGTH_SHORT).show()
                            }

                        })
                    }else{
                        saveImage()
                    }

                }

                // A denial does nothing and shows no message.
                override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                }
            })
    }
}

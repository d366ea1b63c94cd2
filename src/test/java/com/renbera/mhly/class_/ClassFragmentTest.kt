/*
 * Tests the style screen end to end. It covers two style lists whose previews are filtered in the
 * background, one selection shared by both lists, the storage-permission dialog that gates the
 * gallery pick, and the checks for preview and save that end in a single MediaStore insert. Each
 * test gets a freshly launched app on tab 1. Gallery and settings returns are fed in as shadow
 * activity results, and waitFor polls the main looper while worker threads finish.
 */
package com.renbera.mhly.class_

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renbera.mhly.R
import com.renbera.mhly.SerialConfig
import com.renbera.mhly.class_.adapter.StyleAdapter
import com.renbera.mhly.class_.bean.ImageStyleBean
import com.renbera.mhly.class_.bean.StyleType
import com.renbera.mhly.idle
import com.renbera.mhly.launchApp
import com.renbera.mhly.openScreen
import com.renbera.mhly.setAllFilesAccess
import com.renbera.mhly.shownTexts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class ClassFragmentTest {
    /**
     * Kotlin runs this block before the property initializers declared after it, so the storage
     * volume and bitmap setting are in place before launchApp.
     */
    init {
        // the phone's part: an external storage volume, and no bitmap from data that is no image
        ShadowEnvironment.addExternalDir("sdcard")
        // With invalid data disallowed, decoding bytes that are not an image yields null rather
        // than a placeholder bitmap, so the screen cannot preview that photo.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
    }

    /**
     * JUnit builds a new instance for every test, so each test starts from a newly launched app
     * already on the style tab.
     */
    private val activity: Activity = launchApp().apply { openScreen(1) }
    private val classic = activity.findViewById<RecyclerView>(R.id.rv_classic_style)
    private val funny = activity.findViewById<RecyclerView>(R.id.rv_funny_style)
    private val resolver = activity.contentResolver

    @After
    fun resetAdFlag() {
        // SerialConfig is one object for the whole process, so a test that turns ads on would
        // otherwise leak into the tests after it.
        SerialConfig.adFlag = 0
    }

    /** Polls the main looper until [done] holds, while the app's worker threads run. */
    private fun waitFor(done: () -> Boolean) {
        // Up to 100 rounds of 50 ms, about five seconds in all; the final assertTrue turns a
        // timeout into a test failure.
        repeat(100) { if (!done()) { Thread.sleep(50); idle() } }
        assertTrue(done())
    }

    /**
     * Only rows that are already laid out have a holder; the !! fails the test for any other
     * position.
     */
    private fun row(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    private fun tapStyle(list: RecyclerView, position: Int) {
        row(list, position).performClick()
        idle()
    }

    /** The gallery answers the last ACTION_PICK with [bytes] at a content Uri. */
    private fun answerGallery(bytes: ByteArray) {
        // Reading the next started activity also removes it from the queue, so each pick is
        // answered once; the two asserts check that the screen launched a pick of external images.
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.data)
        // The byte count is the Uri's last segment, so different payloads in one test get distinct
        // Uris.
        val photo = Uri.parse("content://media/external/images/media/${bytes.size}")
        // The supplier makes a fresh stream on each open, so the screen can read the photo more
        // than once.
        shadowOf(resolver).registerInputStreamSupplier(photo) { bytes.inputStream() }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(photo))
        idle()
    }

    /**
     * Real PNG bytes from the app's own mipmap, used as a photo that decodes.
     */
    private fun samplePng() = activity.resources.openRawResource(R.mipmap.ic_simple).readBytes()

    private fun tapSave() {
        activity.findViewById<View>(R.id.tv_save).performClick()
        idle()
    }

    @Test
    fun styleRowsShowTheFilteredSampleAndOneSelectionAcrossLists() {
        assertEquals(listOf("日漫线稿", "美漫明暗", "网点底纹", "Q版大头"), shownTexts(classic))
        assertEquals(listOf("像素游戏", "水彩手绘", "故障艺术", "老海报"), shownTexts(funny))
        val image = { list: RecyclerView, i: Int -> row(list, i).findViewById<ImageView>(R.id.iv_style_image) }
        // Rows start with the raw ic_simple resource; once no row's drawable was created from it,
        // every filtered preview has been delivered.
        waitFor { (0..3).all { shadowOf(image(classic, it).drawable).createdFromResId != R.mipmap.ic_simple } }
        val sample = (image(funny, 3).drawable as BitmapDrawable).bitmap
        assertEquals(64, sample.width)

        // Lists the selected positions of one list, which is used to show there is a single
        // selection across both lists.
        val selected = { list: RecyclerView -> (0..3).filter { row(list, it).isSelected } }
        assertEquals(emptyList<Int>(), selected(classic) + selected(funny))
        tapStyle(classic, 2)
        assertEquals(listOf(2), selected(classic))
        // Picking funny row 1 must clear classic row 2.
        tapStyle(funny, 1)
        assertEquals(listOf(1), selected(funny))
        assertEquals(emptyList<Int>(), selected(classic))
    }

    @Test
    fun aStyleRowRecycledBeforeItsPreviewIsReadyKeepsItsNewStyle() {
        val adapter = StyleAdapter(listOf(
            ImageStyleBean(1, "日漫线稿", R.mipmap.ic_simple, StyleType.CLASSIC),
            ImageStyleBean(2, "美漫明暗", R.mipmap.ic_simple, StyleType.CLASSIC)
        )) {}
        // Three holders are made directly from the adapter, outside the RecyclerView, so the order
        // of binds is fully under the test's control.
        val rows = List(3) { adapter.createViewHolder(classic, 0) }
        val image = { row: Int -> rows[row].itemView.findViewById<ImageView>(R.id.iv_style_image).drawable }
        val filtered = { row: Int -> shadowOf(image(row)).createdFromResId != R.mipmap.ic_simple }
        adapter.bindViewHolder(rows[0], 1)
        // Row 0 gets style 2's preview first, so style 2's result already exists before row 1 asks
        // for it.
        waitFor { filtered(0) }
        adapter.bindViewHolder(rows[1], 0)
        // Row 1 is bound to style 1 and then at once rebound to style 2, as recycling would do,
        // before style 1's preview is ready.
        adapter.bindViewHolder(rows[1], 1)
        // Binding row 2 to style 1 on each poll waits until style 1's preview has been produced,
        // which is when a stale result for row 1 could arrive.
        waitFor { adapter.bindViewHolder(rows[2], 0); filtered(2) }
        Thread.sleep(100)
        idle()
        // After extra time for late results, row 1 must show the very same style-2 bitmap as row 0
        // and not style 1's.
        assertSame((image(0) as BitmapDrawable).bitmap, (image(1) as BitmapDrawable).bitmap)
    }

    @Test
    fun pickingAPhotoAsksForAllFilesAccessFirst() {
        // With the AppOps all-files switch off, tapping the photo area must explain and ask first.
        activity.setAllFilesAccess(false)
        activity.findViewById<View>(R.id.cv_image_container).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("尊敬的用户，用于图片编辑等场景体验，需要您的存储权限", dialog.findViewById<TextView>(R.id.tv_tips).text)
        dialog.findViewById<View>(R.id.tv_cancel).performClick()
        idle()
        assertFalse(dialog.isShowing)
        // Cancel only closes the dialog; no activity is started.
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        activity.findViewById<View>(R.id.cv_image_container).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_action).performClick()
        idle()
        val settings = shadowOf(activity).nextStartedActivityForResult.intent
        // The action button sends the user to the system all-files-access settings page.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.action)
        activity.setAllFilesAccess(true)
        // The result code is CANCELED, so the screen must read the switch itself rather than rely
        // on the code before going on to the gallery.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        idle()
        answerGallery(samplePng())
        // The placeholder hides once a decodable photo has been picked.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.fl_image_placeholder).visibility)

        val dialogs = ShadowDialog.getShownDialogs().size
        activity.findViewById<View>(R.id.cv_image_container).performClick()
        // With access already on, a tap goes straight to the gallery and opens no further dialog.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun previewAndSaveNeedAPhotoAStyleAndAPreview() {
        activity.setAllFilesAccess(true)
        tapSave()
        // With no photo, save stops at the first check.
        assertEquals("请先选择一张图片", ShadowToast.getTextOfLatestToast())

        activity.findViewById<View>(R.id.cv_image_container).performClick()
        // An undecodable pick counts as a photo for save, which then stops at the missing style. A
        // style tap cannot preview it and reports no photo, and a second save stops at the missing
        // preview.
        answerGallery("not an image".toByteArray())
        tapSave()
        assertEquals("请选择一种风格", ShadowToast.getTextOfLatestToast())
        tapStyle(classic, 0)
        assertEquals("请先选择一张图片", ShadowToast.getTextOfLatestToast())
        tapSave()
        assertEquals("请先预览效果", ShadowToast.getTextOfLatestToast())

        // a decodable photo with a style already chosen previews at once
        activity.findViewById<View>(R.id.cv_image_container).performClick()
        answerGallery(samplePng())
        val progress = activity.findViewById<View>(R.id.progress_bar)
        // A decodable photo with a style already chosen starts a background preview, and the
        // progress bar hides when it finishes.
        waitFor { progress.visibility == View.GONE }
        tapSave()
        // Saving runs off the main thread, so the test waits for the success toast.
        waitFor { ShadowToast.getTextOfLatestToast() == "图片已保存到相册" }
        val insert = shadowOf(resolver).insertStatements.single()
        val values = insert.contentValues
        // The name is IMG_, then date and time, then the style name, in a fixed DCIM subfolder,
        // stored as JPEG.
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(Regex("IMG_\\d{8}_\\d{6}_日漫线稿\\.jpg")))
        assertEquals("DCIM/漫画风格", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("image/jpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        val update = shadowOf(resolver).updateStatements.single()
        // A single update clears IS_PENDING after the bytes are written, which makes the item
        // visible to other apps under the MediaStore pending-item rule.
        assertEquals(0, update.contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        val jpeg = resolver.openInputStream(update.uri)!!.readBytes()
        // The stored bytes begin with FF D8, the JPEG start-of-image marker.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))

        SerialConfig.adFlag = 1
        tapSave()
        Thread.sleep(200)
        idle()
        // With ads on, tapping save writes no second image, even after the wait.
        assertEquals(1, shadowOf(resolver).insertStatements.size)
    }
}

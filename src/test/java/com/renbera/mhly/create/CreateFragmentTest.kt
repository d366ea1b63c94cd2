/*
 * Tests the bubble-creation screen. It covers three bubble styles, how typed text resizes and pads
 * the preview bubble while keeping it centred and inside its container, and saving the bubble as a
 * JPEG after the all-files-access dialog. Sizes are checked as the min-size dimens plus fixed
 * pixel steps. Tests run at xxhdpi, and adFlag is reset after each test.
 */
package com.renbera.mhly.create

import android.app.Activity
import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.renbera.mhly.R
import com.renbera.mhly.SerialConfig
import com.renbera.mhly.idle
import com.renbera.mhly.launchApp
import com.renbera.mhly.openScreen
import com.renbera.mhly.setAllFilesAccess
import com.renbera.mhly.shownTexts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

/** On a phone's density (xxhdpi), where updatePreview's px steps fit the screen. */
@Suppress("DEPRECATION")
@Config(qualifiers = "xxhdpi")
@RunWith(RobolectricTestRunner::class)
class CreateFragmentTest {
    /**
     * Runs before the activity property below, so an external volume exists when the app starts.
     */
    init {
        ShadowEnvironment.addExternalDir("sdcard")
    }

    /**
     * Starts on the home tab; each test opens the create screen itself.
     */
    private val activity: Activity = launchApp()
    /**
     * Reads a dimen in pixels at the xxhdpi density configured for the class.
     */
    private val px = { id: Int -> activity.resources.getDimensionPixelSize(id) }

    @After
    fun resetAdFlag() {
        SerialConfig.adFlag = 0
    }

    private fun type(text: String) {
        // setText fires the screen's text watcher, and the idle lets the posted layout settle
        // before sizes are read.
        activity.findViewById<EditText>(R.id.et_dialog_text).setText(text)
        idle()
    }

    @Test
    fun bubbleStylesAndTextShapeThePreview() {
        activity.openScreen(2)
        val styles = activity.findViewById<RecyclerView>(R.id.rv_dialog_style)
        val row = { i: Int -> styles.findViewHolderForAdapterPosition(i)!!.itemView }
        assertEquals(listOf("爆炸形", "云朵形", "锯齿状"), shownTexts(styles))
        // The first of three styles is selected by default, and the bubble starts with the
        // explosion mipmap.
        assertEquals(listOf(true, false, false), (0..2).map { row(it).isSelected })
        val bubble = activity.findViewById<ImageView>(R.id.iv_dialog_preview)
        val text = activity.findViewById<TextView>(R.id.tv_dialog_preview)
        val container = activity.findViewById<View>(R.id.fl_preview_container)
        assertEquals(R.mipmap.dialog_explosion, shadowOf(bubble.drawable).createdFromResId)
        val minWidth = px(R.dimen.dialog_preview_min_width)
        val minHeight = px(R.dimen.dialog_preview_min_height)

        type("你好")
        assertEquals("你好", text.text.toString())
        assertEquals("2/50", activity.findViewById<TextView>(R.id.tv_text_count).text.toString())
        // For the explosion bubble, "你好" has 2 characters: width is minWidth + 2 × 22 = minWidth +
        // 44, and one line gives height minHeight + 60 + 100.
        assertEquals(listOf(minWidth + 2 * 22, minHeight + 60 + 100), listOf(bubble.width, bubble.height))
        assertEquals(container.width / 2f, bubble.x + bubble.width / 2f, 1f)
        // The bubble's centre sits within 1 px of the container's centre on both axes.
        assertEquals(container.height / 2f, bubble.y + bubble.height / 2f, 1f)

        row(1).performClick()
        idle()
        assertEquals(listOf(false, true, false), (0..2).map { row(it).isSelected })
        assertEquals(R.drawable.dialog_cloud, shadowOf(bubble.drawable).createdFromResId)
        // The cloud bubble pads its text by 240 left and right, 260 top and 120 bottom.
        assertEquals(listOf(240, 260, 240, 120), listOf(text.paddingLeft, text.paddingTop, text.paddingRight, text.paddingBottom))
        type("第一行\n第二行")
        // Two lines of three characters give cloud width minWidth + 450 and height minHeight + 2 ×
        // 60 + 200.
        assertEquals(listOf(minWidth + 450, minHeight + 2 * 60 + 200), listOf(bubble.width, bubble.height))
        type("一二三四五六七八九十一二三四五六")
        // A 15-character single line is expected at exactly the same size as the two-line text.
        assertEquals(listOf(minWidth + 450, minHeight + 2 * 60 + 200), listOf(bubble.width, bubble.height))

        // a bubble pushed to the right edge is kept inside the container
        bubble.x = container.width.toFloat()
        type("右")
        // After the resize, x is clamped to container width minus bubble width, so the right edges
        // line up.
        assertEquals(container.width - bubble.width.toFloat(), bubble.x)
        row(2).performClick()
        idle()
        // The jagged bubble pads only the sides, by 160.
        assertEquals(listOf(160, 0, 160, 0), listOf(text.paddingLeft, text.paddingTop, text.paddingRight, text.paddingBottom))
        type("")
        // Empty text falls back to the fixed preview dimens, not the min size plus steps.
        assertEquals(listOf(px(R.dimen.dialog_preview_width), px(R.dimen.dialog_preview_height)), listOf(bubble.width, bubble.height))
    }

    @Test
    fun saveAsksForAccessThenWritesTheCroppedBubble() {
        // before the first layout the container has no size
        activity.setAllFilesAccess(true)
        activity.findViewById<TabLayout>(R.id.tab_main).getTabAt(2)!!.select()
        (activity as FragmentActivity).supportFragmentManager.executePendingTransactions()
        // The tab is selected and its transaction run without idling the looper, so no layout pass
        // has happened yet.
        activity.findViewById<View>(R.id.tv_save).performClick()
        // The not-ready toast comes even though access is granted.
        assertEquals("预览视图尚未准备好", ShadowToast.getTextOfLatestToast())
        idle()

        activity.setAllFilesAccess(false)
        type("你好")
        activity.findViewById<View>(R.id.tv_save).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // With access off, save shows the same storage tip as the style screen.
        assertEquals("尊敬的用户，用于图片编辑等场景体验，需要您的存储权限", dialog.findViewById<TextView>(R.id.tv_tips).text)
        dialog.findViewById<View>(R.id.tv_action).performClick()
        idle()
        val settings = shadowOf(activity).nextStartedActivityForResult.intent
        activity.setAllFilesAccess(true)
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        // Returning from settings with the switch on finishes the save without another tap.
        idle()

        assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast())
        val resolver = activity.contentResolver
        val insert = shadowOf(resolver).insertStatements.single()
        // The name is COMIC_ plus date and time, in a fixed Pictures subfolder.
        assertTrue(insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(Regex("COMIC_\\d{8}_\\d{6}\\.jpg")))
        assertEquals("Pictures/漫画台词", insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        val jpeg = resolver.openInputStream(insert.uri)!!.readBytes()
        val saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        val bubble = activity.findViewById<ImageView>(R.id.iv_dialog_preview)
        // The saved image has the bubble's size, so it is cropped to the bubble rather than the
        // container.
        assertEquals(listOf(bubble.width, bubble.height), listOf(saved.width, saved.height))

        SerialConfig.adFlag = 1
        activity.findViewById<View>(R.id.tv_save).performClick()
        idle()
        // With ads on, a second save adds no insert.
        assertEquals(1, shadowOf(resolver).insertStatements.size)
    }
}

/*
 * Tests the home screen's list of twenty sample comics: the two-column grid, type tabs, the
 * function row's sort and mode buttons, search by title or author with clear and IME search,
 * endless paging with a one-second delay, and opening a detail screen. Cards are read by binding
 * each position into a fresh holder through the list's own adapter, so items that are not laid out
 * are checked too.
 */
package com.renbera.mhly.homepage

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.renbera.mhly.R
import com.renbera.mhly.SerialConfig
import com.renbera.mhly.homepage.bean.ComicBean
import com.renbera.mhly.idle
import com.renbera.mhly.launchApp
import com.renbera.mhly.shownTexts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomePageTest {
    /**
     * A new launch for each test, on the home screen's first tab.
     */
    private val activity = launchApp()
    private val list = activity.findViewById<RecyclerView>(R.id.rv_comics)
    private val listTitle = activity.findViewById<TextView>(R.id.tv_list_title)
    private val functions = activity.findViewById<View>(R.id.ll_functions)
    private val search = activity.findViewById<EditText>(R.id.et_search)
    private val clear = activity.findViewById<ImageView>(R.id.iv_clear)

    /**
     * The full list's order on the featured tab; the other expectations are derived from it.
     */
    private val allTitles = listOf(
        "龙族世界", "斗罗大陆", "我的女友是狐仙", "诡秘之主", "青春期笔记", "武道巅峰", "星际漫游",
        "灵界笔记", "开局一个女儿", "篮球之路", "大唐传奇", "美食小当家", "寻宝勇兵", "乐团日记",
        "断头传说", "公主驾到", "午夜怪谈", "守家女孩", "赛博都市", "机甲纪元"
    )
    /**
     * In list order, what tab 2 shows and what tab 1 leaves out.
     */
    private val femaleTitles = listOf("青春期笔记", "灵界笔记", "开局一个女儿", "美食小当家", "乐团日记", "公主驾到", "守家女孩")

    @After
    fun resetAdFlag() {
        // Ads are a process-wide switch, so tappingACardOpensItsDetail must not leave them on.
        SerialConfig.adFlag = 0
    }

    /** Binds every position through the list's own adapter and reads the card's text view. */
    @Suppress("UNCHECKED_CAST")
    private fun cards(id: Int = R.id.tv_title): List<String> {
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until adapter.itemCount).map { position ->
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
            // Holders made this way are never attached to the list, so every position is read
            // regardless of scrolling.
            adapter.bindViewHolder(holder, position)
            holder.itemView.findViewById<TextView>(id).text.toString()
        }
    }

    private fun tab(position: Int) {
        activity.findViewById<TabLayout>(R.id.tab_layout).getTabAt(position)!!.select()
        idle()
    }

    private fun press(id: Int) {
        activity.findViewById<LinearLayout>(id).performClick()
        idle()
    }

    @Test
    fun comicListShowsTwentyCardsInTwoColumnsWithPlaceholderCover() {
        assertEquals("全网大热榜", listTitle.text.toString())
        // Two columns.
        assertEquals(2, (list.layoutManager as GridLayoutManager).spanCount)
        assertEquals(allTitles, cards())
        // The first card's heat text.
        assertEquals("46万热度", cards(R.id.tv_heat)[0])
        val cover = list.getChildAt(0).findViewById<ImageView>(R.id.iv_cover)
        // Covers load asynchronously, so the test polls up to 50 × 100 ms and then expects the
        // icon_avatar_def placeholder.
        repeat(50) { if (cover.drawable == null) { Thread.sleep(100); idle() } }
        assertEquals(R.mipmap.icon_avatar_def, shadowOf(cover.drawable).createdFromResId)
    }

    @Test
    fun tabsFilterByTypeAndShowTheFunctionRowOnlyOnFeatured() {
        tab(1)
        assertEquals("男漫热门", listTitle.text.toString())
        assertEquals(allTitles - femaleTitles.toSet(), cards())
        assertEquals(View.GONE, functions.visibility)
        tab(2)
        assertEquals("女漫热门", listTitle.text.toString())
        assertEquals(femaleTitles, cards())
        tab(3)
        assertEquals("热门书单", listTitle.text.toString())
        // The function row shows only on tab 0.
        assertEquals(View.GONE, functions.visibility)
        tab(0)
        assertEquals("全网大热榜", listTitle.text.toString())
        assertEquals(allTitles, cards())
        assertEquals(View.VISIBLE, functions.visibility)

        search.setText("唐")
        tab(1)
        tab(0)
        // A search typed on tab 0 is still applied after leaving the tab and coming back; 斗罗大陆
        // matches "唐" through its author, 唐家三少.
        assertEquals("搜索：唐", listTitle.text.toString())
        assertEquals(listOf("斗罗大陆", "大唐传奇"), cards())
    }

    @Test
    fun functionRowSortsAndSwitchesAndRerunsASearch() {
        press(R.id.ll_latest)
        assertEquals("最新上架", listTitle.text.toString())
        // Latest is the sample order reversed.
        assertEquals(allTitles.reversed(), cards())
        press(R.id.ll_popular)
        assertEquals("人气榜单", listTitle.text.toString())
        assertEquals(listOf("青春期笔记", "武道巅峰", "星际漫游"), cards().take(3))
        // Popular reorders the list, with 诡秘之主 last.
        assertEquals(listOf("诡秘之主"), cards().takeLast(1))
        press(R.id.ll_category)
        assertEquals("分类浏览", listTitle.text.toString())
        assertEquals(allTitles, cards())
        press(R.id.ll_today_update)
        assertEquals("全网大热榜", listTitle.text.toString())
        // Today-update returns to the default hot list and its title.
        assertEquals(allTitles, cards())
        press(R.id.ll_booklist)
        // The booklist button switches the tabs to position 3 rather than sorting.
        assertEquals(3, activity.findViewById<TabLayout>(R.id.tab_layout).selectedTabPosition)
        assertEquals("热门书单", listTitle.text.toString())

        tab(0)
        search.setText("龙")
        press(R.id.ll_popular)
        assertEquals("搜索：龙", listTitle.text.toString())
        // With a search active, a function button re-runs the search instead of applying its own
        // order.
        assertEquals(listOf("龙族世界"), cards())
    }

    @Test
    fun searchFiltersTitleOrAuthorAndClearRestores() {
        assertEquals(View.GONE, clear.visibility)
        search.setText("唐")
        assertEquals(listOf("斗罗大陆", "大唐传奇"), cards())
        assertEquals("搜索：唐", listTitle.text.toString())
        assertEquals(View.VISIBLE, clear.visibility)
        clear.performClick()
        assertEquals("", search.text.toString())
        assertEquals(View.GONE, clear.visibility)
        assertEquals(allTitles, cards())
        assertEquals("全网大热榜", listTitle.text.toString())

        search.setText("   ")
        assertEquals(allTitles, cards())
        // Whitespace-only input is treated as no search.
        assertEquals("全网大热榜", listTitle.text.toString())

        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        search.requestFocus()
        imm.showSoftInput(search, 0)
        search.setText("笔记")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(listOf("青春期笔记", "灵界笔记"), cards())
        // The IME search action applies the query and hides the soft keyboard.
        assertFalse(shadowOf(imm).isSoftInputVisible)
    }

    @Test
    fun endlessListAppendsTheNextTenAfterOneSecondAndWraps() {
        list.scrollBy(0, 100_000)
        // Scrolling past the end schedules the next page, but nothing is added before one second
        // has passed.
        assertEquals(20, list.adapter!!.itemCount)
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(1000))
        assertEquals(30, list.adapter!!.itemCount)
        // Pages are ten cards: the third page repeats samples 10 to 19.
        assertEquals(allTitles + allTitles.drop(10), cards())
        list.scrollBy(0, 100_000)
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(1000))
        // The fourth page wraps back to samples 0 to 9.
        assertEquals(allTitles + allTitles.drop(10) + allTitles.take(10), cards())

        press(R.id.ll_latest)
        list.scrollBy(0, 100_000)
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(2000))
        // In latest mode the list does not grow, even after two seconds.
        assertEquals(20, list.adapter!!.itemCount)

        // a page still pending when the user switches tab is not added to the new list
        press(R.id.ll_today_update)
        list.scrollBy(0, 100_000)
        tab(1)
        // The full second passes, so the pending page has had its chance to land.
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(1000))
        assertEquals(allTitles - femaleTitles.toSet(), cards())
    }

    @Test
    fun tappingACardOpensItsDetail() {
        // Position 1 is 斗罗大陆.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ComicDetailActivity::class.java.name, intent.component!!.className)

        SerialConfig.adFlag = 1
        // The detail is built from the intent the card started, with ads turned on.
        val detail = Robolectric.buildActivity(ComicDetailActivity::class.java, intent).setup().get()
        val texts = shownTexts(detail.window.decorView)
        assertTrue(texts.containsAll(listOf("斗罗大陆", "唐家三少 著", "更新至 312话", "32万热度", "15.7万收藏")))
        val tags = detail.findViewById<LinearLayout>(R.id.ll_tags)
        assertEquals(listOf("玄幻", "武侠", "热血"), shownTexts(tags))
        val description = detail.findViewById<TextView>(R.id.tv_description)
        assertTrue(description.text.endsWith("最终成为了大陆上的强者。"))
        // The description is fully expanded.
        assertEquals(Int.MAX_VALUE, description.maxLines)
        // Even with ads on, the feed container is expected to have no child views.
        assertEquals(0, detail.findViewById<android.widget.FrameLayout>(R.id.feed_container).childCount)

        detail.findViewById<View>(R.id.back_title).performClick()
        assertTrue(detail.isFinishing)

        val bare = Robolectric.buildActivity(ComicDetailActivity::class.java).setup().get()
        // Started without the card's intent, the detail finishes at once.
        assertTrue(bare.isFinishing)
    }
}

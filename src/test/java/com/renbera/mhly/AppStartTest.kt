/*
 * Drives the launcher through Robolectric. A fresh start must show the home screen with its
 * expected texts, and each bottom tab must swap the fragment in the container. A recreated
 * activity must bring back the open screen with the matching tab selected. Screens are identified
 * by the fragment class in the container and by the texts visible in the window.
 */
package com.renbera.mhly

import androidx.fragment.app.FragmentActivity
import com.google.android.material.tabs.TabLayout
import com.renbera.mhly.class_.ClassFragment
import com.renbera.mhly.create.CreateFragment
import com.renbera.mhly.homepage.HomePageFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The screen shown in the launcher's container. */
private fun FragmentActivity.screen() = supportFragmentManager.findFragmentById(R.id.fl_container)!!

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherShowsHomeAndOpensEachScreen() {
        val activity = launchApp() as FragmentActivity
        // A fresh start has no restored fragment, so onCreate must have called show(0).
        assertTrue(activity.screen() is HomePageFragment)
        val texts = shownTexts(activity.window.decorView)
        assertTrue(texts.containsAll(listOf("精选", "男漫", "今日更新", "全网大热榜", "龙族世界")))

        activity.openScreen(1)
        assertTrue(activity.screen() is ClassFragment)
        assertTrue(shownTexts(activity.window.decorView).containsAll(listOf("日漫线稿", "像素游戏")))

        activity.openScreen(2)
        assertTrue(activity.screen() is CreateFragment)
        assertTrue(shownTexts(activity.window.decorView).containsAll(listOf("爆炸形", "0/50")))

        activity.openScreen(0)
        // An exact class match, so a leftover fragment of another screen would fail here.
        assertEquals(HomePageFragment::class.java, activity.screen().javaClass)
    }

    @Test
    fun recreatedLauncherSelectsTabOfRestoredScreen() {
        // setup() runs the activity through create, start and resume, so home is already showing
        // before tab 1 is chosen.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().openScreen(1)
        // recreate() rebuilds the activity from its saved state, so onCreate finds the restored
        // ClassFragment and must select tab 1 instead of showing home.
        val activity = controller.recreate().get()
        idle()
        assertTrue(activity.screen() is ClassFragment)
        assertEquals(1, activity.findViewById<TabLayout>(R.id.tab_main).selectedTabPosition)

        // Shows that the tab listener is attached and working after recreation, not only on a
        // first start.
        activity.openScreen(0)
        assertTrue(activity.screen() is HomePageFragment)
    }
}

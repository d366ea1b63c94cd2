package com.renbera.mhly

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.renbera.mhly.class_.ClassFragment
import com.renbera.mhly.create.CreateFragment
import com.renbera.mhly.homepage.HomePageFragment

/**
 * Launcher: hosts the home, style and create screens and switches among them with the bottom tabs.
 */
class MainActivity : AppCompatActivity() {

    private val screens = listOf<Class<out Fragment>>(
        HomePageFragment::class.java, ClassFragment::class.java, CreateFragment::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val tabs = findViewById<TabLayout>(R.id.tab_main)
        // Tabs are selected before the listener exists: a new start shows the first screen here, a
        // recreation selects the tab of the screen that the fragment manager restored.
        listOf("首页", "风格", "创作").forEach { tabs.addTab(tabs.newTab().setText(it)) }
        val restored = supportFragmentManager.findFragmentById(R.id.fl_container)
        if (restored == null) show(0)
        else tabs.getTabAt(screens.indexOf(restored.javaClass))?.select()
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = show(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    private fun show(position: Int) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fl_container, screens[position], null)
            .commit()
    }
}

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

    private val screens = listOf<() -> Fragment>(::HomePageFragment, ::ClassFragment, ::CreateFragment)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val tabs = findViewById<TabLayout>(R.id.tab_main)
        // Tab 0 is selected as it is added, before the listener exists, so the first screen is
        // shown here.
        listOf("首页", "风格", "创作").forEach { tabs.addTab(tabs.newTab().setText(it)) }
        if (savedInstanceState == null) show(0)
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = show(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    private fun show(position: Int) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fl_container, screens[position]())
            .commit()
    }
}

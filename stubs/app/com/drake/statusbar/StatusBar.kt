// Replacement for Drake's StatusBar library (not served by the registries): the members this app
// calls, done with the platform's window flags and its status_bar_height dimension.
package com.drake.statusbar

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View

/**
 * Lays the content out behind a transparent status bar. darkMode true asks for dark status-bar
 * icons (for a light background), false for light ones; null keeps the current icons.
 */
@Suppress("DEPRECATION")
fun Activity.immersive(darkMode: Boolean? = null) {
    window.statusBarColor = Color.TRANSPARENT
    var flags = window.decorView.systemUiVisibility or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    if (darkMode != null) {
        flags = if (darkMode) flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        else flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }
    window.decorView.systemUiVisibility = flags
}

/** The platform's status bar height in px, 0 where it has none. */
fun getStatusBarHeight(context: Context): Int {
    val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
}

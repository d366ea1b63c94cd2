package com.renbera.mhly.utils

import android.view.View

object AndroidSystemUtil {
    /** Pads the top of [view] by the status bar [height], keeping its other padding. */
    fun setStatusBarPadding(height: Int, view: View) {
        view.setPadding(view.paddingLeft, height, view.paddingRight, view.paddingBottom)
    }
}

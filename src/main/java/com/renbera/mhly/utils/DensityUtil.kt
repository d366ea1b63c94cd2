/*
 * Rounds dp to px: 10dp at density 2.75 gives 27.5, plus 0.5 is 28.0, truncated to 28.
 */
package com.renbera.mhly.utils

import android.content.Context

object DensityUtil {
    /** dp to px, rounded. */
    fun dip2px(context: Context, dpValue: Float): Int =
        (dpValue * context.resources.displayMetrics.density + 0.5f).toInt()
}

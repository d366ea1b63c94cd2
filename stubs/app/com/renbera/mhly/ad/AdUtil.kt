// Stand-in for the ad network, which is not rebuilt here: it loads no ad. A reward ad always
// reports onFailure (no reward is earned), and a feed ad adds no view to its container.
package com.renbera.mhly.ad

import android.app.Activity
import android.view.ViewGroup

object AdUtil {

    interface AdListener {
        fun onSuccess()
        fun onFailure()
    }

    fun requestRewardAd(activity: Activity, listener: AdListener) {
        listener.onFailure()
    }

    fun requestFeedsAd(activity: Activity, container: ViewGroup) {
    }
}

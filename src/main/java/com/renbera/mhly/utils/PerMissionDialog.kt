package com.renbera.mhly.utils

import android.app.Activity
import android.app.Dialog
import android.widget.TextView
import com.renbera.mhly.R

/**
 * Explains why a permission is needed before asking for it: the tip, an action button and a
 * cancel button, each of which dismisses the dialog before calling back.
 */
class PerMissionDialog private constructor(activity: Activity) : Dialog(activity) {

    interface TipsDialogCallBack {
        fun onAction()
        fun onCancel()
    }

    private var callBack: TipsDialogCallBack? = null

    init {
        setContentView(R.layout.dialog_permission)
        findViewById<TextView>(R.id.tv_action).setOnClickListener {
            dismiss()
            callBack?.onAction()
        }
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
            callBack?.onCancel()
        }
    }

    fun setTips(tips: String) {
        findViewById<TextView>(R.id.tv_tips).text = tips
    }

    fun setTipsDialogCallBack(callBack: TipsDialogCallBack) {
        this.callBack = callBack
    }

    companion object {
        fun buildDialog(activity: Activity) = PerMissionDialog(activity)
    }
}

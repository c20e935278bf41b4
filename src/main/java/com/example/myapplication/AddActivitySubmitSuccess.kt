/*
 * Handles a save response by resetting the submitting state and button, then branching on the JSON
 * success flag.
 */
package com.example.myapplication

import com.google.android.material.button.MaterialButton
import org.json.JSONObject

internal class AddActivitySubmitSuccess(
    private val activity: AddActivity,
    private val res:      JSONObject
) {
    fun run() {
        activity.submitting = false
        activity.findViewById<MaterialButton>(R.id.btn_submit).isEnabled = true
        if (res.optBoolean("success")) {
            // A positive editId marks an edit, which closes the screen; a new record instead asks
            // whether to continue.
            if (activity.editId > 0) {
                activity.toast("贺礼信息更新成功！")
                activity.finish()
            } else {
                activity.askContinue()
            }
        } else {
            activity.toast(res.optString("message", "保存失败"))
        }
    }
}

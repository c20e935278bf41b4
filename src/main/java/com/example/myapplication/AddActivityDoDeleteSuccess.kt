/*
 * Toasts and closes the activity on a successful delete; otherwise toasts the server message.
 */
package com.example.myapplication

import org.json.JSONObject

internal fun AddActivity.onDeleteResult(res: JSONObject) {
    if (res.optBoolean("success")) {
        toast("已删除")
        finish()
    } else {
        toast(res.optString("message", "删除失败"))
    }
}

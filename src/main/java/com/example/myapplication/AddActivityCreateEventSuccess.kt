/*
 * Opens the entry form when event creation succeeds; otherwise toasts the server message or a
 * fallback.
 */
package com.example.myapplication

import org.json.JSONObject

internal fun AddActivity.onCreateEventResult(res: JSONObject, name: String, date: String) {
    if (res.optBoolean("success")) {
        enterForm(name, date)
    } else {
        toast(res.optString("message", "事件创建失败"))
    }
}

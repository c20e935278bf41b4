/*
 * Toasts fixed success text and reloads the family, or the server's failure message otherwise.
 */
package com.example.myapplication

import org.json.JSONObject

internal fun FamilyFragment.handleLeaveResult(res: JSONObject) {
    if (res.optBoolean("success")) {
        toast("已退出家庭")
        loadFamily()
    } else {
        toast(res.optString("message", "退出失败"))
    }
}

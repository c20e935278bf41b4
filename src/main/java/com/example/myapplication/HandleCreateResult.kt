/*
 * Toasts fixed success text and reloads the family, or the server's failure message otherwise.
 */
package com.example.myapplication

import org.json.JSONObject

internal fun FamilyFragment.handleCreateResult(res: JSONObject) {
    if (res.optBoolean("success")) {
        toast("家庭创建成功")
        loadFamily()
    } else {
        toast(res.optString("message", "创建失败"))
    }
}

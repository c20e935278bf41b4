/*
 * Toasts fixed success text and reloads the family, or the server's failure message otherwise.
 */
package com.example.myapplication

import org.json.JSONObject

internal fun FamilyFragment.handleDisbandResult(res: JSONObject) {
    if (res.optBoolean("success")) {
        toast("家庭已解散")
        loadFamily()
    } else {
        toast(res.optString("message", "解散失败"))
    }
}

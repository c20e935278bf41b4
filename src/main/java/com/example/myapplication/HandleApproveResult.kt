/*
 * Toasts the approve response's message, or a default, and reloads the family only on success.
 */
package com.example.myapplication

import org.json.JSONObject

internal fun FamilyFragment.handleApproveResult(res: JSONObject) {
    // A missing "success" key reads as false, so it takes the failure branch.
    if (res.optBoolean("success")) {
        toast(res.optString("message", "已同意加入"))
        loadFamily()
    } else {
        toast(res.optString("message", "操作失败"))
    }
}

/*
 * Toasts the cancel response's message, or a default, and reloads the applications list on
 * success.
 */
package com.example.myapplication

import org.json.JSONObject

internal fun FamilyFragment.handleCancelResult(res: JSONObject) {
    if (res.optBoolean("success")) {
        toast(res.optString("message", "已撤回申请"))
        loadMyApplications()
    } else {
        toast(res.optString("message", "操作失败"))
    }
}

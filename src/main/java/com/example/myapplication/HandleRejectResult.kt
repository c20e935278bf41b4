/*
 * Toasts the reject reply's message and, only on success, reloads the pending join applications.
 */
package com.example.myapplication

import org.json.JSONObject

internal fun FamilyFragment.handleRejectResult(res: JSONObject) {
    if (res.optBoolean("success")) {
        toast(res.optString("message", "已拒绝申请"))
        loadJoinApplications()
    } else {
        toast(res.optString("message", "操作失败"))
    }
}

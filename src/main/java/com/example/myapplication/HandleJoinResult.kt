/*
 * Toasts the join response's message, or a default, and reloads the family only on success.
 */
package com.example.myapplication

import org.json.JSONObject

internal fun FamilyFragment.handleJoinResult(res: JSONObject) {
    if (res.optBoolean("success")) {
        toast(res.optString("message", "已提交加入申请，请等待户主审核"))
        loadFamily()
    } else {
        toast(res.optString("message", "申请失败"))
    }
}

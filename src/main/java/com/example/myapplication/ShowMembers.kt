/*
 * Rebuilds the member list by inflating one row per JSON member and showing its name and role. The
 * current user's role gets a marker appended, and creator roles are coloured with the primary
 * colour.
 */
package com.example.myapplication

import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.json.JSONArray

internal fun FamilyFragment.showMembers(members: JSONArray) {
    view?.findViewById<LinearLayout>(R.id.layout_members)?.apply {
        removeAllViews()
        for (i in 0 until members.length()) {
            val m = members.getJSONObject(i)
            val row = layoutInflater.inflate(R.layout.item_member_row, this, false)
            row.findViewById<TextView>(R.id.tv_member_name).text = m.optString("username", "用户")

            // 角色字段 "role"（"创建者" / "成员"）
            val roleText = m.optString("role", "成员")
            // The marker is added when the member's user_id equals myUserId; a missing user_id
            // reads as 0.
            val roleLabel = if (m.optInt("user_id") == myUserId) "$roleText（我）" else roleText

            row.findViewById<TextView>(R.id.tv_member_role).apply {
                text = roleLabel
                if (roleText == "创建者") setTextColor(ContextCompat.getColor(requireContext(), R.color.primary))
            }
            addView(row)
        }
    }
}

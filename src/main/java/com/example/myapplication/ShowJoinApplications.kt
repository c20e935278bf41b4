/*
 * Renders pending join applications into a card and hides the card when none are pending. Each
 * application becomes an info line plus a button row whose clicks pass the application id and
 * display name to confirmApprove or showRejectDialog. The list is rebuilt from empty on every
 * call.
 */
package com.example.myapplication

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import org.json.JSONObject

/**
 * 显示待审核的加入申请
 *
 * @param apps 申请列表
 */
internal fun FamilyFragment.showJoinApplications(apps: List<JSONObject>) {
    view?.apply {
        // If any of the three views is missing, nothing on screen is changed.
        val card = findViewById<View>(R.id.card_join_applications) ?: return
        val layout = findViewById<LinearLayout>(R.id.layout_join_applications) ?: return
        val title = findViewById<TextView>(R.id.tv_join_apply_title) ?: return

        card.visibility = if (apps.isEmpty()) View.GONE else View.VISIBLE
        if (apps.isEmpty()) return

        title.text = "加入申请（${apps.size} 条待审核）"
        // Clearing first keeps repeated loads from stacking duplicate rows.
        layout.removeAllViews()

        for (app in apps) {
            val appId = app.optInt("id")
            // Falls back to username when real_name is absent or empty; this same name is passed
            // to both button handlers.
            val userName = app.optString("real_name").ifEmpty { app.optString("username") }
            val rel = app.optString("relationship").ifEmpty { "未填写关系" }
            val time = app.optString("created_at")
            val msg = app.optString("message")

            val info = buildString {
                append("$userName · $rel · $time")
                if (msg.isNotEmpty()) append("\n留言：$msg")
            }

            // 申请信息
            layout.addView(
                TextView(requireContext()).apply {
                    text = info
                    textSize = 13f
                    setPadding(0, 10, 0, 6)
                }
            )

            // 同意/拒绝按钮
            val btnRow = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.END
            }
            val btnApprove = MaterialButton(requireContext()).apply {
                text = "同意"
                // appId and userName are captured per loop iteration, so each button acts only on
                // its own application.
                setOnClickListener { confirmApprove(appId, userName) }
            }
            val btnReject = MaterialButton(requireContext()).apply {
                text = "拒绝"
                setOnClickListener { showRejectDialog(appId, userName) }
            }
            btnRow.addView(btnApprove)
            btnRow.addView(btnReject)
            layout.addView(btnRow)
        }
    }
}

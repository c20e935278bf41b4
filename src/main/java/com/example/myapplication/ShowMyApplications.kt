/*
 * Lists the user's own join applications as text lines of family name, code type, status and date.
 * The layout is cleared and rebuilt on each call, so lines never accumulate across reloads.
 */
package com.example.myapplication

import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import org.json.JSONObject

internal fun FamilyFragment.showMyApplications(apps: List<JSONObject>) {
    view?.findViewById<LinearLayout>(R.id.layout_my_applications)?.apply {
        removeAllViews()
        for (app in apps) {
            val appId    = app.optInt("id")
            val status   = app.optString("status")
            addView(TextView(requireContext()).apply {
                text = "${app.optString("family_name")}（${app.optString("code_type")}）" +
                       " · $status · ${app.optString("created_at")}"
                textSize = 13f; setPadding(0, 6, 0, 2)
            })
            // Only applications with the pending status get a withdraw button, which passes the
            // captured id to confirmCancel.
            if (status == "待审核") {
                addView(MaterialButton(requireContext()).apply {
                    text = "撤回申请"
                    setOnClickListener { confirmCancel(appId) }
                })
            }
        }
    }
}

/*
 * Fills the family screen from a family-list reply. It stops the refresh spinner, then either
 * shows the no-family view or stores the family's id and ownership on the fragment. After that it
 * updates the labels and loads that family's members and pending join applications.
 */
package com.example.myapplication

import android.view.View
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import org.json.JSONArray

internal fun FamilyFragment.applyFamilyData(swipe: SwipeRefreshLayout?, families: JSONArray?) {
    swipe?.isRefreshing = false

    // A null list and an empty list both mean the user belongs to no family, so neither stored
    // field is touched.
    if (families == null || families.length() == 0) {
        showNoFamily()
        return
    }

    // Only the first entry is shown; familyId and isOwner are kept on the fragment for the later
    // member and button calls.
    val family      = families.getJSONObject(0)
    familyId        = family.optInt("id")
    val fname       = family.optString("family_name")
    val fcreator    = family.optString("creator_name", "")
    val fcount      = family.optInt("member_count", 0)
    val fdesc       = family.optString("description", "")
    isOwner         = family.optBoolean("is_owner", false)

    view?.apply {
        // 按钮根据是否创建者切换文字
        findViewById<MaterialButton>(R.id.btn_leave_family)?.text =
            if (isOwner) "解散家庭" else "退出家庭"
        findViewById<TextView>(R.id.tv_family_name)?.text = fname
        findViewById<TextView>(R.id.tv_family_info)?.text =
            "创建者：$fcreator · $fcount 位成员${if (fdesc.isNotEmpty()) " · $fdesc" else ""}"
        findViewById<TextView>(R.id.tv_invite_code)?.text = family.optString("invite_code", "—")
        findViewById<View>(R.id.layout_no_family)?.visibility = View.GONE
        findViewById<View>(R.id.layout_family)?.visibility   = View.VISIBLE
    }

    loadMembers(familyId)
    loadJoinApplications()   // 加载待审核的加入申请
}

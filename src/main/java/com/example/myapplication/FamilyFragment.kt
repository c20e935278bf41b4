/*
 * Shows the signed-in user's family screen and runs the whole family lifecycle against the backend
 * through ApiService: creating a family, applying to join by code, owner review of join requests,
 * withdrawing one's own request, and leaving or disbanding. loadFamily is the hub. It runs on
 * every resume, on pull-to-refresh and after create, approve, leave or disband, and it shows one
 * of two panels. The no-family panel goes on to list the user's own applications. The family panel
 * lists members and, for an owner, pending requests. Each network call runs in a fresh IO
 * coroutine and switches to Main before touching views, which are reached through the nullable
 * view so that a missing view is skipped.
 */
package com.example.myapplication

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Fragment holding the family screen; its fields hold the state the last loadFamily call found and
 * are read later by button handlers.
 */
class FamilyFragment : Fragment() {

    /**
     * Built in onViewCreated; every network method uses it, so none of them may run before
     * onViewCreated.
     */
    private lateinit var api: ApiService
    /**
     * True only when the first family's user_role is 1. It decides whether the invite code is
     * shown and whether the leave button disbands or leaves. Only loadFamily assigns it.
     */
    private var isOwner = false
    /**
     * Id of the first family in the last families response; stays -1 until loadFamily finds one.
     */
    private var familyId = -1
    /**
     * Read once from the stored user JSON; stays -1 when there is no user JSON or it has no id.
     */
    private var myUserId = -1

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_family, container, false)

    /**
     * Only wires listeners; data loading is left to onResume, which always follows and calls
     * loadFamily.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        api = ApiService(requireContext())
        // 读取当前用户 id
        api.getUserJson()?.let { myUserId = it.optInt("id", -1) }

        // Pull-to-refresh reruns loadFamily, which turns the spinner off on both the success and
        // the failure path.
        view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener { loadFamily() }

        view.findViewById<MaterialButton>(R.id.btn_create_family).setOnClickListener { showCreateDialog() }
        view.findViewById<MaterialButton>(R.id.btn_join_family).setOnClickListener { showJoinDialog() }
        view.findViewById<MaterialButton>(R.id.btn_copy_code).setOnClickListener { copyInviteCode() }
        view.findViewById<MaterialButton>(R.id.btn_leave_family).setOnClickListener { confirmLeave() }
    }

    /**
     * Reloads every time the fragment returns to the foreground, so changes made while it was
     * hidden show up.
     */
    override fun onResume() {
        super.onResume()
        loadFamily()
    }

    /**
     * Fetches the family list and picks a panel. No family or a non-auth error gives the no-family
     * panel. Otherwise the family panel is filled in and the member load and, for owners, the
     * application load are started as independent coroutines.
     */
    private fun loadFamily() {
        // Looked up before launching so the view lookup happens on the main thread; the reference
        // is used later to stop the spinner.
        val swipeRefresh = view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val resp = api.getFamilies()
                // optJSONArray gives null when the key is absent or not an array, and that case is
                // treated the same as an empty list.
                val families = resp.optJSONArray("families")
                withContext(Dispatchers.Main) {
                    swipeRefresh?.isRefreshing = false
                    if (families == null || families.length() == 0) {
                        showNoFamily()
                    } else {
                        // Only the first family is shown; with two families in the response, index
                        // 0 wins and the other is ignored.
                        val family = families.getJSONObject(0)
                        familyId = family.optInt("id", -1)
                        view?.findViewById<View>(R.id.layout_no_family)?.visibility = View.GONE
                        view?.findViewById<View>(R.id.layout_family)?.visibility = View.VISIBLE
                        view?.findViewById<TextView>(R.id.tv_family_name)?.text = family.optString("name", "我的家庭")
                        view?.findViewById<TextView>(R.id.tv_family_desc)?.text = family.optString("description", "")

                        // 判断角色
                        isOwner = family.optInt("user_role", 0) == 1
                        // Non-owners see a dash, and copyInviteCode treats that dash as "nothing
                        // to copy".
                        view?.findViewById<TextView>(R.id.tv_invite_code)?.text = if (isOwner) family.optString("invite_code", "—") else "—"
                        view?.findViewById<TextView>(R.id.tv_role_badge)?.visibility = if (isOwner) View.VISIBLE else View.GONE

                        // Started from the main thread but runs in its own IO coroutine, so
                        // members and applications may finish in either order.
                        loadMembers(familyId)
                        if (isOwner) {
                            // 如果是族长，加载待审核申请
                            loadJoinApplications()
                        }
                    }
                }
            } catch (e: Exception) {
                // An AuthException is handed to showError, which defers to MainActivity. Any other
                // failure falls back to the no-family panel so the create and join buttons stay
                // reachable.
                withContext(Dispatchers.Main) {
                    swipeRefresh?.isRefreshing = false
                    if (e is AuthException) {
                        showError(e)
                    } else {
                        // 其他错误（网络等）：显示未加入状态，让用户可以操作
                        showNoFamily()
                    }
                }
            }
        }
    }

    /**
     * Swaps the two panels and refreshes the user's own application list, which lives on the
     * no-family panel.
     */
    private fun showNoFamily() {
        view?.findViewById<View>(R.id.layout_no_family)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.layout_family)?.visibility = View.GONE
        // 同时加载申请状态
        loadMyApplications()
    }

    /**
     * Rebuilds the member rows. If the response has no members array, the coroutine returns before
     * touching the UI, so old rows stay. Errors are swallowed, so a failed load also leaves the
     * previous list.
     */
    private fun loadMembers(familyId: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val resp = api.getFamilyMembers(familyId)
                val members = resp.optJSONArray("members") ?: return@launch
                withContext(Dispatchers.Main) {
                    val layout = view?.findViewById<LinearLayout>(R.id.layout_members) ?: return@withContext
                    // Cleared first so that repeated refreshes replace the rows instead of
                    // appending duplicates.
                    layout.removeAllViews()
                    for (i in 0 until members.length()) {
                        val m = members.getJSONObject(i)
                        val row = layoutInflater.inflate(R.layout.item_family_member, null)
                        // Role 1 marks the family owner. That check wins over status when choosing
                        // the role label below.
                        val isMemberOwner = m.optInt("role", 0) == 1
                        // The avatar letter is the first character of the nickname. A missing
                        // nickname gives "?" and an empty nickname gives an empty initial.
                        row.findViewById<TextView>(R.id.tv_member_initial).text = m.optString("nickname", "?").take(1)
                        row.findViewById<TextView>(R.id.tv_member_name).text = m.optString("nickname", "未知")
                        // Examples: role 1 gives 族长. Role 0 with status 2 gives 已删除, and role 0
                        // with status 1 gives 成员. A missing status defaults to 2.
                        row.findViewById<TextView>(R.id.tv_member_role).text = when {
                            isMemberOwner -> "族长"
                            m.optInt("status", 2) == 2 -> "已删除"
                            else -> "成员"
                        }
                        row.findViewById<TextView>(R.id.tv_member_role).setTextColor(
                            if (isMemberOwner) requireContext().getColor(R.color.palace_red)
                            else requireContext().getColor(R.color.ink_gray)
                        )
                        // Status 2, including a missing status, shows as 已故; any other value shows
                        // as 在世. For example, status 1 gives "✓ 在世" in jade green.
                        row.findViewById<TextView>(R.id.tv_member_alive).text =
                            if (m.optInt("status", 2) == 2) "✝ 已故" else "✓ 在世"
                        row.findViewById<TextView>(R.id.tv_member_alive).setTextColor(
                            if (m.optInt("status", 2) == 2) requireContext().getColor(R.color.ink_gray)
                            else requireContext().getColor(R.color.jade_green)
                        )
                        layout.addView(row)
                    }
                }
            } catch (e: Exception) {}
        }
    }

    // ── 创建家庭 ──────────────────────────────────────────────────
    private fun showCreateDialog() {
        // Reuses the generic two-field dialog layout, giving field 1 the name and field 2 the
        // optional description through their hints.
        val v = layoutInflater.inflate(R.layout.dialog_two_fields, null)
        val etName = v.findViewById<EditText>(R.id.et_field1)
        val etDesc = v.findViewById<EditText>(R.id.et_field2)
        etName.hint = "家庭名称 *"
        etDesc.hint = "家庭描述（可不填）"

        AlertDialog.Builder(requireContext())
            .setTitle("创建家庭")
            .setView(v)
            .setPositiveButton("创建") { _, _ ->
                val name = etName.text.toString().trim()
                // A blank name (after trim) sends nothing. The dialog still closes, because
                // AlertDialog buttons dismiss it by default, so the user must reopen it.
                if (name.isEmpty()) { toast("请输入家庭名称"); return@setPositiveButton }
                doCreate(name, etDesc.text.toString().trim())
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Creates the family. On success it shows the returned invite code with a copy button and
     * reloads the screen; on failure it shows the exception message in a toast.
     */
    private fun doCreate(name: String, desc: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val d = api.createFamily(name, desc)
                withContext(Dispatchers.Main) {
                    val inviteCode = d.optString("invite_code", "")
                    AlertDialog.Builder(requireContext())
                        .setTitle("家庭创建成功！")
                        .setMessage("邀请码：$inviteCode\n\n将邀请码分享给家人，即可加入你的家庭。")
                        .setPositiveButton("复制邀请码") { _, _ ->
                            val cb = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            // Uses the same clip label as copyInviteCode, so both paths put
                            // identical clipboard content for the same code.
                            cb.setPrimaryClip(ClipData.newPlainText("invite_code", inviteCode))
                            toast("邀请码已复制")
                        }
                        .setNegativeButton("关闭", null)
                        .show()
                    // Called right after show(), not after the dialog closes, so the panels switch
                    // behind the success dialog.
                    loadFamily()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { toast("创建失败：${e.message}") }
            }
        }
    }

    // ── 申请加入家庭 ──────────────────────────────────────────────
    private fun showJoinDialog() {
        // Same two-field layout as the create dialog, with field 1 as the code and field 2 as an
        // optional message to the owner.
        val v = layoutInflater.inflate(R.layout.dialog_two_fields, null)
        val etCode = v.findViewById<EditText>(R.id.et_field1)
        val etMsg  = v.findViewById<EditText>(R.id.et_field2)
        etCode.hint = "邀请码 / 家庭码 *"
        etMsg.hint  = "申请留言（选填）"
        // Asks the keyboard for capital letters; the code is also uppercased on submit in case the
        // keyboard ignores this.
        etCode.inputType = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        // The filter caps typed input at 20 characters.
        etCode.filters = arrayOf(InputFilter.LengthFilter(20))

        AlertDialog.Builder(requireContext())
            .setTitle("申请加入家庭")
            .setMessage("提交后需该家庭户主审核通过，您才会成为正式成员")
            .setView(v)
            .setPositiveButton("提交申请") { _, _ ->
                val code = etCode.text.toString().trim().uppercase()
                if (code.isEmpty()) { toast("请输入邀请码或家庭码"); return@setPositiveButton }
                doJoin(code, etMsg.text.toString().trim())
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Submits a join request. On success it shows the server's message, or a fallback, and reloads
     * the user's own application list so the new pending entry appears.
     */
    private fun doJoin(code: String, message: String = "") {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val resp = api.joinFamily(code, message)
                withContext(Dispatchers.Main) {
                    toast(resp.optString("message", "申请已提交，请等待户主审核"))
                    // 刷新显示申请状态
                    loadMyApplications()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { toast("申请失败：${e.message}") }
            }
        }
    }

    // ── 户主：审核加入申请 ────────────────────────────────────────
    private fun loadJoinApplications() {
        // Owner view: builds one card per pending application, each with approve and reject
        // buttons, under a header showing the count. The JSON array is copied into a list on the
        // IO thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val resp = api.getFamilyJoinApplications()
                val apps = resp.optJSONArray("applications") ?: return@launch
                // 把 JSONArray 转 List<JSONObject>
                val list = mutableListOf<JSONObject>()
                for (i in 0 until apps.length()) list.add(apps.getJSONObject(i))
                withContext(Dispatchers.Main) {
                    val container = view?.findViewById<LinearLayout>(R.id.layout_join_applications) ?: return@withContext
                    container.removeAllViews()
                    // With no applications the whole section is hidden, so an owner with nothing
                    // pending sees no header.
                    if (list.isEmpty()) {
                        container.visibility = View.GONE
                        return@withContext
                    }
                    container.visibility = View.VISIBLE
                    // 标题行
                    val header = TextView(requireContext()).apply {
                        // Header shows the count, for example three applications gives "🙋
                        // 待审核申请（3）".
                        text = "🙋 待审核申请（${list.size}）"
                        textSize = 12f
                        setTextColor(requireContext().getColor(R.color.palace_red))
                        typeface = android.graphics.Typeface.DEFAULT_BOLD
                        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The margins and padding in
                        // these built views are raw pixels, not dp.
                        layoutParams = LinearLayout.LayoutParams(-1, -2).also { it.bottomMargin = 8 }
                    }
                    container.addView(header)
                    list.forEach { app ->
                        val appId    = app.optInt("application_id", -1)
                        val nickname = app.optString("nickname", "未知用户")
                        val msg      = app.optString("message", "")

                        container.addView(LinearLayout(requireContext()).apply {
                            orientation = LinearLayout.VERTICAL
                            layoutParams = LinearLayout.LayoutParams(-1, -2).also { it.bottomMargin = 6 }
                            background = requireContext().getDrawable(R.drawable.bg_card)
                            setPadding(12, 10, 12, 10)

                            addView(TextView(requireContext()).apply {
                                text = "👤 $nickname 请求加入家庭"
                                textSize = 13f
                                setTextColor(requireContext().getColor(R.color.ink_dark))
                                typeface = android.graphics.Typeface.DEFAULT_BOLD
                            })
                            // The message line is added only when the applicant left a non-empty
                            // message.
                            if (msg.isNotEmpty()) {
                                addView(TextView(requireContext()).apply {
                                    text = "留言：$msg"
                                    textSize = 11f
                                    setTextColor(requireContext().getColor(R.color.ink_gray))
                                    layoutParams = LinearLayout.LayoutParams(-1, -2).also { it.topMargin = 3 }
                                })
                            }
                            addView(LinearLayout(requireContext()).apply {
                                orientation = LinearLayout.HORIZONTAL
                                layoutParams = LinearLayout.LayoutParams(-1, -2).also { it.topMargin = 8 }
                                addView(MaterialButton(requireContext()).apply {
                                    text = "✅ 同意"
                                    textSize = 11f
                                    setBackgroundColor(requireContext().getColor(R.color.jade_green))
                                    setTextColor(0xFFFFFFFF.toInt())
                                    // Width 0 with weight 1 on both buttons makes them split the
                                    // row evenly.
                                    layoutParams = LinearLayout.LayoutParams(0, -2, 1f).also { it.marginEnd = 6 }
                                    setPadding(0, 6, 0, 6)
                                    // Approval goes through a confirmation dialog before any
                                    // request is sent.
                                    setOnClickListener { confirmApprove(appId, nickname) }
                                })
                                addView(MaterialButton(requireContext()).apply {
                                    text = "❌ 拒绝"
                                    textSize = 11f
                                    setBackgroundColor(requireContext().getColor(R.color.palace_red))
                                    setTextColor(0xFFFFFFFF.toInt())
                                    layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                                    setPadding(0, 6, 0, 6)
                                    setOnClickListener { showRejectDialog(appId, nickname) }
                                })
                            })
                        })
                    }
                    // 分隔线
                    container.addView(View(requireContext()).apply {
                        layoutParams = LinearLayout.LayoutParams(-1, 1).also { it.topMargin = 8 }
                        setBackgroundColor(requireContext().getColor(R.color.border_gold))
                        alpha = 0.4f
                    })
                }
            } catch (e: Exception) {}
        }
    }

    /**
     * Asks for confirmation, naming the applicant, before approving.
     */
    private fun confirmApprove(id: Int, name: String) {
        AlertDialog.Builder(requireContext())
            .setTitle("同意加入")
            .setMessage("确定同意「$name」加入家庭吗？")
            .setPositiveButton("同意") { _, _ -> doApprove(id) }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Approves a request and reloads the whole family, because the new member must appear and
     * loadFamily also refreshes the owner's pending list.
     */
    private fun doApprove(id: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val resp = api.approveJoinApplication(id)
                withContext(Dispatchers.Main) {
                    toast(resp.optString("message", "已同意，「申请人」已成为家族正式成员"))
                    loadFamily()  // 刷新成员列表
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { toast("操作失败：${e.message}") }
            }
        }
    }

    /**
     * Lets the owner add an optional reason, which is sent as the review note.
     */
    private fun showRejectDialog(id: Int, name: String) {
        val etNote = EditText(requireContext()).apply {
            hint = "拒绝原因（选填）"
        }
        AlertDialog.Builder(requireContext())
            .setTitle("拒绝加入申请")
            .setMessage("确定拒绝「$name」的加入申请吗？")
            .setView(etNote)
            .setPositiveButton("拒绝") { _, _ ->
                doReject(id, etNote.text.toString().trim())
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Rejects a request and reloads only the pending list, because the member list does not
     * change.
     */
    private fun doReject(id: Int, note: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val resp = api.rejectJoinApplication(id, note)
                withContext(Dispatchers.Main) {
                    toast(resp.optString("message", "已拒绝"))
                    loadJoinApplications()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { toast("操作失败：${e.message}") }
            }
        }
    }

    // ── 普通用户：查看自己的申请状态 ──────────────────────────────
    private fun loadMyApplications() {
        // Applicant view: one row per application with a family name and colored status. Pending
        // rows also get a withdraw button. Errors are swallowed, leaving the previous rows.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val resp = api.getMyJoinApplications()
                val apps = resp.optJSONArray("applications") ?: return@launch
                val list = mutableListOf<JSONObject>()
                for (i in 0 until apps.length()) list.add(apps.getJSONObject(i))
                withContext(Dispatchers.Main) {
                    val container = view?.findViewById<LinearLayout>(R.id.layout_my_applications) ?: return@withContext
                    container.removeAllViews()
                    if (list.isEmpty()) {
                        container.visibility = View.GONE
                        return@withContext
                    }
                    container.visibility = View.VISIBLE

                    container.addView(TextView(requireContext()).apply {
                        text = "📋 我的加入申请"
                        textSize = 12f
                        setTextColor(requireContext().getColor(R.color.ink_gray))
                        typeface = android.graphics.Typeface.DEFAULT_BOLD
                        layoutParams = LinearLayout.LayoutParams(-1, -2).also { it.bottomMargin = 6 }
                    })

                    list.forEach { app ->
                        val status  = app.optInt("status", 0)
                        val famName = app.optString("family_name", "家庭")
                        val note    = app.optString("review_note", "")
                        val id      = app.optInt("application_id", -1)
                        container.addView(LinearLayout(requireContext()).apply {
                            orientation = LinearLayout.HORIZONTAL
                            setPadding(12, 8, 12, 8)
                            background = requireContext().getDrawable(R.drawable.bg_card)
                            layoutParams = LinearLayout.LayoutParams(-1, -2).also { it.bottomMargin = 4 }
                            gravity = android.view.Gravity.CENTER_VERTICAL

                            addView(TextView(requireContext()).apply {
                                text = "「$famName」"
                                textSize = 12f
                                setTextColor(requireContext().getColor(R.color.ink_dark))
                                typeface = android.graphics.Typeface.DEFAULT_BOLD
                                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                            })
                            addView(TextView(requireContext()).apply {
                                text = when (status) {
                                    0 -> "⏳ 待审核"
                                    1 -> "✅ 已通过"
                                    // The review note appears in parentheses only when it is
                                    // non-empty. For example, status 2 with note "人数已满" gives "❌
                                    // 已拒绝（人数已满）".
                                    2 -> "❌ 已拒绝${if (note.isNotEmpty()) "（$note）" else ""}"
                                    else -> "—"
                                }
                                textSize = 11f
                                setTextColor(when (status) {
                                    0 -> requireContext().getColor(R.color.ink_gold)
                                    1 -> requireContext().getColor(R.color.jade_green)
                                    2 -> requireContext().getColor(R.color.palace_red)
                                    else -> requireContext().getColor(R.color.ink_gray)
                                })
                                typeface = android.graphics.Typeface.DEFAULT_BOLD
                            })
                            // Only pending applications can be withdrawn, so only they get the
                            // button.
                            if (status == 0) {
                                addView(MaterialButton(requireContext()).apply {
                                    text = "取消"
                                    textSize = 10f
                                    setBackgroundColor(requireContext().getColor(R.color.ink_gray))
                                    setTextColor(0xFFFFFFFF.toInt())
                                    layoutParams = LinearLayout.LayoutParams(-2, -2).also { it.marginStart = 6 }
                                    setPadding(8, 0, 8, 0)
                                    setOnClickListener { confirmCancel(id) }
                                })
                            }
                        })
                    }
                }
            } catch (e: Exception) {}
        }
    }

    /**
     * Confirms before withdrawing the application with the given id.
     */
    private fun confirmCancel(id: Int) {
        AlertDialog.Builder(requireContext())
            .setTitle("撤回申请")
            .setMessage("确定撤回这条加入申请吗？")
            .setPositiveButton("撤回") { _, _ -> doCancel(id) }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Withdraws an application and reloads only the user's own application list.
     */
    private fun doCancel(id: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val resp = api.cancelJoinApplication(id)
                withContext(Dispatchers.Main) {
                    toast(resp.optString("message", "申请已撤回"))
                    loadMyApplications()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { toast("操作失败：${e.message}") }
            }
        }
    }

    /**
     * Copies the code currently shown on screen rather than refetching it. It returns early when
     * the view is gone.
     */
    private fun copyInviteCode() {
        val code = view?.findViewById<TextView>(R.id.tv_invite_code)?.text?.toString() ?: return
        // The dash placeholder means the user is not the owner or the code was missing, so nothing
        // is copied.
        if (code == "—") return
        val cb = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cb.setPrimaryClip(ClipData.newPlainText("invite_code", code))
        toast("邀请码已复制")
    }

    /**
     * Branches on isOwner as last set by loadFamily. Owners are offered disbanding, and everyone
     * else is offered leaving.
     */
    private fun confirmLeave() {
        if (isOwner) {
            // 族长：解散家庭
            AlertDialog.Builder(requireContext())
                .setTitle("解散家庭")
                .setMessage("解散后所有成员都将被移出家庭，家庭数据将被删除且不可恢复，确定解散吗？")
                .setPositiveButton("解散") { _, _ -> doDisband() }
                .setNegativeButton("取消", null)
                .show()
        } else {
            // 普通成员：退出家庭
            AlertDialog.Builder(requireContext())
                .setTitle("退出家庭")
                .setMessage("退出后将无法查看家庭成员的贺礼记录，确定退出吗？")
                .setPositiveButton("退出") { _, _ -> doLeave() }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    /**
     * Disbands the family and reloads, which switches to the no-family panel once the server
     * returns no families.
     */
    private fun doDisband() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val resp = api.disbandFamily()
                withContext(Dispatchers.Main) {
                    toast(resp.optString("message", "家庭已解散"))
                    loadFamily()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { toast("解散失败：${e.message}") }
            }
        }
    }

    /**
     * Leaves the family and reloads the screen so the panel reflects the new membership.
     */
    private fun doLeave() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val resp = api.leaveFamily()
                withContext(Dispatchers.Main) {
                    toast(resp.optString("message", "已退出家庭"))
                    loadFamily()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { toast("退出失败：${e.message}") }
            }
        }
    }

    /**
     * An AuthException is passed to MainActivity's onAuthExpired when the host activity is a
     * MainActivity; any other exception becomes a toast.
     */
    private fun showError(e: Exception) {
        // 登录失效交给 MainActivity 处理
        if (e is AuthException) {
            (activity as? MainActivity)?.onAuthExpired()
            // Returns so that an expired login produces no toast in addition to the MainActivity
            // handling.
            return
        }
        toast("操作失败：${e.message}")
    }

    /**
     * Uses requireContext, so it must run while the fragment is attached.
     */
    private fun toast(msg: String) = Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
}

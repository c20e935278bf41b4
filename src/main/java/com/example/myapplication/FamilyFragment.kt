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
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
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
     * True only when the first family's is_owner is true. It decides whether the leave button
     * disbands or leaves. Only applyFamilyData assigns it.
     */
    internal var isOwner = false
    /**
     * Id of the first family in the last families response; stays -1 until loadFamily finds one.
     */
    internal var familyId = -1
    /**
     * Read once from the stored user JSON; stays -1 when there is no user JSON or it has no id.
     */
    internal var myUserId = -1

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
     * panel. Otherwise applyFamilyData fills in the family panel and starts the member load and the
     * application load as independent coroutines.
     */
    internal fun loadFamily() {
        // Looked up before launching so the view lookup happens on the main thread; the reference
        // is used later to stop the spinner.
        val swipeRefresh = view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val resp = api.getFamilies()
                // optJSONArray gives null when the key is absent or not an array, and that case is
                // treated the same as an empty list.
                val families = resp.optJSONArray("families")
                withContext(Dispatchers.Main) { applyFamilyData(swipeRefresh, families) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { handleLoadFamilyError(swipeRefresh, e) }
            }
        }
    }

    /**
     * Swaps the two panels and refreshes the user's own application list, which lives on the
     * no-family panel.
     */
    internal fun showNoFamily() {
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
    internal fun loadMembers(familyId: Int) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val resp = api.getFamilyMembers(familyId)
                val members = resp.optJSONArray("members") ?: return@launch
                withContext(Dispatchers.Main) { showMembers(members) }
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
     * Creates the family. On success it reloads the screen, which then shows the invite code; on
     * failure it shows the server's message or the error.
     */
    private fun doCreate(name: String, desc: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val resp = api.createFamily(name, desc)
                withContext(Dispatchers.Main) { handleCreateResult(resp) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { handleCreateError(e) }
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
        etCode.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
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
     * the screen so the new pending entry appears in the user's own application list.
     */
    private fun doJoin(code: String, message: String = "") {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val resp = api.joinFamily(code, message)
                withContext(Dispatchers.Main) { handleJoinResult(resp) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { handleJoinError(e) }
            }
        }
    }

    // ── 户主：审核加入申请 ────────────────────────────────────────
    internal fun loadJoinApplications() {
        // Owner view: showJoinApplications lists the pending applications, each with approve and
        // reject buttons, under a title with the count. The JSON array is copied into a list on
        // the IO thread.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val resp = api.getFamilyJoinApplications()
                val apps = resp.optJSONArray("applications") ?: return@launch
                // 把 JSONArray 转 List<JSONObject>
                val list = mutableListOf<JSONObject>()
                for (i in 0 until apps.length()) list.add(apps.getJSONObject(i))
                withContext(Dispatchers.Main) { showJoinApplications(list) }
            } catch (e: Exception) {}
        }
    }

    /**
     * Asks for confirmation, naming the applicant, before approving.
     */
    internal fun confirmApprove(id: Int, name: String) {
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
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val resp = api.approveJoinApplication(id)
                withContext(Dispatchers.Main) { handleApproveResult(resp) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { handleApproveError(e) }
            }
        }
    }

    /**
     * Lets the owner add an optional reason, which is sent as the review note.
     */
    internal fun showRejectDialog(id: Int, name: String) {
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
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val resp = api.rejectJoinApplication(id, note)
                withContext(Dispatchers.Main) { handleRejectResult(resp) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { handleRejectError(e) }
            }
        }
    }

    // ── 普通用户：查看自己的申请状态 ──────────────────────────────
    internal fun loadMyApplications() {
        // Applicant view: showMyApplications lists one line per application with its family name
        // and status; pending ones also get a withdraw button. Errors are swallowed, leaving the
        // previous rows.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val resp = api.getMyJoinApplications()
                val apps = resp.optJSONArray("applications") ?: return@launch
                val list = mutableListOf<JSONObject>()
                for (i in 0 until apps.length()) list.add(apps.getJSONObject(i))
                withContext(Dispatchers.Main) { showMyApplications(list) }
            } catch (e: Exception) {}
        }
    }

    /**
     * Confirms before withdrawing the application with the given id.
     */
    internal fun confirmCancel(id: Int) {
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
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val resp = api.cancelJoinApplication(id)
                withContext(Dispatchers.Main) { handleCancelResult(resp) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { handleCancelError(e) }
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
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val resp = api.disbandFamily()
                withContext(Dispatchers.Main) { handleDisbandResult(resp) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { handleDisbandError(e) }
            }
        }
    }

    /**
     * Leaves the family and reloads the screen so the panel reflects the new membership.
     */
    private fun doLeave() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val resp = api.leaveFamily()
                withContext(Dispatchers.Main) { handleLeaveResult(resp) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { handleLeaveError(e) }
            }
        }
    }

    /**
     * An AuthException is passed to MainActivity's onAuthExpired when the host activity is a
     * MainActivity; any other exception becomes a toast.
     */
    internal fun showError(e: Exception) {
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
    internal fun toast(msg: String) = Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
}

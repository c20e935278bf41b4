/*
 * Shows the signed-in user's profile card and menu entries for profile editing, password change,
 * an about and update check, and logout. Network calls go through ApiService inside lifecycleScope
 * coroutines on Dispatchers.IO, then switch to Dispatchers.Main before touching views, dialogs or
 * toasts. The profile is fetched again on every onResume and saved to ApiService's local cache
 * when the server returns a user object. That cache is the fallback for rendering and the source
 * for prefilling the edit dialog. An AuthException from the profile, update or password calls is
 * handed to the host MainActivity's onAuthExpired.
 */
package com.example.myapplication

import android.content.Intent
import android.net.Uri
import android.os.Bundle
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 「我的」Tab：顶部资料卡（姓名/编号/类型/邮箱/手机）+ 功能入口。
 */
class MineFragment : Fragment() {

    /**
     * Assigned in onViewCreated, which the fragment lifecycle runs before onResume triggers
     * loadProfile; reading it earlier throws UninitializedPropertyAccessException because it is
     * lateinit.
     */
    private lateinit var api: ApiService
    /**
     * Holds the installed versionName once getCurrentVersion has read it; while it is empty, the
     * lookup is repeated on the next call.
     */
    private var currentVersion = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_mine, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A new ApiService is built each time the view is created, bound to the current context.
        api = ApiService(requireContext())

        view.findViewById<TextView>(R.id.btn_suili).setOnClickListener {
            startActivity(Intent(requireContext(), SuiliActivity::class.java))
        }
        view.findViewById<TextView>(R.id.btn_edit_profile).setOnClickListener { showEditProfile() }
        view.findViewById<TextView>(R.id.btn_change_password).setOnClickListener { showChangePassword() }
        view.findViewById<TextView>(R.id.btn_about).setOnClickListener { showAbout() }
        view.findViewById<TextView>(R.id.btn_logout).setOnClickListener { confirmLogout() }

        // 底部信息：应用名 + 版本号
        view.findViewById<TextView?>(R.id.tv_footer)?.text = buildFooterText()
    }

    private fun buildFooterText(): String {
        val sb = StringBuilder()
        val company = "".trim()
        val copy = "".trim()
        // The footer begins with the app name followed by the current version; each optional extra
        // is appended on its own line only when it is not blank.
        sb.append(getString(R.string.app_name))
            .append("").append(getCurrentVersion())

        if (company.isNotBlank()) {
            sb.append("\n").append(company)
        }
        if (copy.isNotBlank()) {
            sb.append("\n").append(copy)
        }
        return sb.toString()
    }

    override fun onResume() {
        super.onResume()
        // Fetching here rather than in onViewCreated refreshes the card every time the tab becomes
        // visible again, for example after returning from SuiliActivity.
        loadProfile()
    }

    // ----------------- 加载资料 -----------------

    private fun loadProfile() {
        // The request runs on IO, and the cache and views are touched only after switching to
        // Main. If the reply has no "user" object, the last cached user is shown. If there is no
        // cache either, the card keeps its previous text.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val resp = api.getProfile()
                val user = resp.optJSONObject("user")
                withContext(Dispatchers.Main) {
                    // Saving before rendering keeps the cache in step with what is displayed, so
                    // showEditProfile prefills the server's latest values.
                    if (user != null) {
                        // 同步本地缓存
                        api.saveUserJson(user)
                        render(user)
                    } else {
                        api.getUserJson()?.let { render(it) }
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // Auth failures skip the cache fallback and go to MainActivity.onAuthExpired;
                    // if the host is not a MainActivity, the as? cast yields null and nothing
                    // happens.
                    if (e is AuthException) {
                        (activity as? MainActivity)?.onAuthExpired()
                    } else {
                        // 其他错误：退化为本地缓存
                        api.getUserJson()?.let { render(it) }
                    }
                }
            }
        }
    }

    private fun render(u: JSONObject) {
        val realName = u.optString("real_name")
        // A non-blank real name wins over the username; for example, real_name "" and username
        // "li" give "li".
        val displayName = if (realName.isBlank()) u.optString("username") else realName

        // take(1) gives the first character for the avatar, or empty text when both names are
        // blank.
        view?.findViewById<TextView>(R.id.tv_avatar)?.text = displayName.take(1)
        view?.findViewById<TextView>(R.id.tv_username)?.text = u.optString("username")
        // Every lookup goes through view?, so a render arriving after the view is destroyed does
        // nothing.
        view?.findViewById<TextView>(R.id.tv_user_type)?.text = u.optString("user_type", "")

        val nameVal = u.optString("real_name")
        view?.findViewById<TextView>(R.id.tv_real_name)?.text =
            "" + nameVal.ifBlank { "" }

        val emailVal = u.optString("email")
        view?.findViewById<TextView>(R.id.tv_email)?.text =
            "" + emailVal.ifBlank { "" }

        val phoneVal = u.optString("phone")
        view?.findViewById<TextView>(R.id.tv_phone)?.text =
            "" + phoneVal.ifBlank { "" }
    }

    // ----------------- 修改个人资料 -----------------

    private fun showEditProfile() {
        val dv = layoutInflater.inflate(R.layout.dialog_three_fields, null)
        val etName = dv.findViewById<EditText>(R.id.et_field1)
        val etEmail = dv.findViewById<EditText>(R.id.et_field2)
        val etPhone = dv.findViewById<EditText>(R.id.et_field3)

        etName.hint = ""
        etEmail.hint = ""
        etPhone.hint = ""

        // The prefill comes only from the local cache, with no network call, so it shows whatever
        // loadProfile last saved.
        api.getUserJson()?.let {
            etName.setText(it.optString("real_name"))
            etEmail.setText(it.optString("email"))
            etPhone.setText(it.optString("phone"))
        }

        AlertDialog.Builder(requireContext())
            .setTitle("")
            .setView(dv)
            .setPositiveButton("") { _, _ ->
                val rn = etName.text.toString().trim()
                // All three fields are trimmed and required; a phone entry of "  " trims to empty,
                // so submission stops with a toast.
                val em = etEmail.text.toString().trim()
                val ph = etPhone.text.toString().trim()
                if (rn.isEmpty() || em.isEmpty() || ph.isEmpty()) {
                    toast("姓名、邮箱、手机号不能为空")
                    return@setPositiveButton
                }
                doUpdateProfile(rn, em, ph)
            }
            .setNegativeButton("", null)
            .show()
    }

    private fun doUpdateProfile(rn: String, em: String, ph: String) {
        // On success, loadProfile refetches so the card and cache pick up the values the server
        // stored; otherwise the server's "message" is shown.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val resp = api.updateProfile(rn, em, ph)
                withContext(Dispatchers.Main) {
                    if (resp.optBoolean("success")) {
                        toast("")
                        loadProfile()
                    } else {
                        toast(resp.optString("message", ""))
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { showError(e) }
            }
        }
    }

    // ----------------- 修改密码 -----------------

    private fun showChangePassword() {
        val dv = layoutInflater.inflate(R.layout.dialog_three_fields, null)
        val etOld = dv.findViewById<EditText>(R.id.et_field1)
        val etNew = dv.findViewById<EditText>(R.id.et_field2)
        val etConfirm = dv.findViewById<EditText>(R.id.et_field3)
        etOld.hint = ""
        etNew.hint = ""
        etConfirm.hint = ""

        for (et in listOf(etOld, etNew, etConfirm)) {
            // The password input type masks the characters in all three fields.
            et.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }

        AlertDialog.Builder(requireContext())
            .setTitle("")
            .setView(dv)
            .setPositiveButton("") { _, _ ->
                val old = etOld.text.toString()
                // Passwords are not trimmed, so leading or trailing spaces count toward the checks
                // and are sent as typed.
                val newPwd = etNew.text.toString()
                val conf = etConfirm.text.toString()
                if (old.isEmpty() || newPwd.isEmpty() || conf.isEmpty()) {
                    toast("请填写所有密码字段")
                    return@setPositiveButton
                }
                // Checks run in order: empty, then mismatch, then length. "abc12" typed twice
                // passes the match but fails the length check at 5 < 6.
                if (newPwd != conf) {
                    toast("两次输入的新密码不一致")
                    return@setPositiveButton
                }
                if (newPwd.length < 6) {
                    toast("新密码长度至少6位")
                    return@setPositiveButton
                }
                // The confirmation value is sent along with the old and new passwords.
                doChangePassword(old, newPwd, conf)
            }
            .setNegativeButton("", null)
            .show()
    }

    private fun doChangePassword(old: String, newPwd: String, conf: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val resp = api.changePassword(old, newPwd, conf)
                withContext(Dispatchers.Main) {
                    // Success only shows an informational dialog; the current session is left
                    // untouched.
                    if (resp.optBoolean("success")) {
                        AlertDialog.Builder(requireContext())
                            .setTitle("")
                            .setMessage("当前登录状态保持不变，下次登录请使用新密码")
                            .setPositiveButton("", null)
                            .show()
                    } else {
                        toast(resp.optString("message", ""))
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { showError(e) }
            }
        }
    }

    // ----------------- 关于 / 版本检测 -----------------

    private fun getCurrentVersion(): String {
        if (currentVersion.isEmpty()) {
            // A null versionName and a lookup exception both become an empty string.
            currentVersion = try {
                requireContext().packageManager
                    .getPackageInfo(requireContext().packageName, 0).versionName ?: ""
            } catch (e: Exception) { "" }
        }
        return currentVersion
    }

    private fun showAbout() {
        val sb = StringBuilder()
        sb.append("").append(getCurrentVersion()).append("\n")

        sb.append("")

        // The positive button starts checkUpdate; the dialog itself shows the cached version.
        AlertDialog.Builder(requireContext())
            .setTitle("")
            .setMessage(sb.toString())
            .setPositiveButton("") { _, _ -> checkUpdate() }
            .setNegativeButton("", null)
            .show()
    }

    private fun checkUpdate() {
        // The toast appears on the main thread before the request is launched.
        toast("正在检查更新...")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val resp = api.getAppLatest()
                val latest = resp.optString("version")
                val url = resp.optString("url")
                withContext(Dispatchers.Main) {
                    // An update is offered only when the reply reports success, carries a
                    // non-blank version, and that version compares strictly greater than the
                    // installed one. An equal or older version shows the up-to-date dialog.
                    if (resp.optBoolean("success") && latest.isNotBlank()) {
                        if (compareVersion(latest, getCurrentVersion()) > 0) {
                            showUpdateDialog(latest, url)
                        } else {
                            AlertDialog.Builder(requireContext())
                                .setTitle("已是最新版本")
                                .setMessage("" + getCurrentVersion() + "，无需更新。")
                                .setPositiveButton("", null)
                                .show()
                        }
                    } else {
                        toast("暂无法获取版本信息，请稍后再试")
                    }
                }
            } catch (e: Exception) {
                // Errors here only toast their message; unlike showError, an AuthException is not
                // passed to MainActivity.
                withContext(Dispatchers.Main) { toast("" + e.message) }
            }
        }
    }

    private fun showUpdateDialog(version: String, url: String) {
        AlertDialog.Builder(requireContext())
            .setTitle("")
            .setMessage(
                "" + version + " 已发布（当前 v" + getCurrentVersion() + "），是否立即下载更新？\n\n" +
                "下载完成后请打开安装包覆盖安装。"
            )
            .setPositiveButton("") { _, _ ->
                try {
                    // If no installed app can handle the URL, startActivity throws
                    // ActivityNotFoundException and the catch shows a toast.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: Exception) {
                    toast("无法打开下载链接，请到官网首页下载")
                }
            }
            .setNegativeButton("", null)
            .show()
    }

    /**
     * Compares dot-separated numeric segments from left to right, treating missing segments as
     * zero, and returns 1, -1 or 0. "1.10.2" against "1.9" gives [1,10,2] and [1,9]; at index 1,
     * 10 > 9, so the result is 1. "1.0" against "1" gives 0, and a segment such as "3-beta" counts
     * as 0.
     */
    private fun compareVersion(a: String, b: String): Int {
        val pa = a.split('.').map { it.toIntOrNull() ?: 0 }
        val pb = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val va = pa.getOrNull(i) ?: 0
            val vb = pb.getOrNull(i) ?: 0
            if (va != vb) return if (va > vb) 1 else -1
        }
        return 0
    }

    // ----------------- 退出 -----------------

    private fun confirmLogout() {
        // Logout runs only after the user confirms, and only when the host is a MainActivity.
        AlertDialog.Builder(requireContext())
            .setTitle("")
            .setMessage("确定要退出当前账号吗？")
            .setPositiveButton("") { _, _ -> (activity as? MainActivity)?.logout() }
            .setNegativeButton("", null)
            .show()
    }

    private fun showError(e: Exception) {
        // An auth failure returns right after onAuthExpired, so no toast follows; other errors
        // toast their message.
        if (e is AuthException) { (activity as? MainActivity)?.onAuthExpired(); return }
        toast("" + e.message)
    }

    /**
     * requireContext throws if the fragment is detached. The callers here are click handlers and
     * Main-dispatched blocks in lifecycleScope, which is cancelled once the fragment's lifecycle
     * is destroyed.
     */
    private fun toast(msg: String) = Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
}

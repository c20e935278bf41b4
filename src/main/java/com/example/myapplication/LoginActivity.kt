/*
 * Runs a screen that switches between signing in and signing up. It reads the form fields, calls
 * ApiService on IO coroutines and applies each result back on the main thread. The isRegisterMode
 * flag decides which form is shown and whether the submit button logs in or registers. The
 * server's register permission is read again into canRegister before entering sign-up, on resume
 * while in sign-up and before each sign-up submission; if it is off, the screen returns to login.
 * Sign-up also needs a captcha, whose id loadCaptcha stores in captchaId for the later register
 * call.
 */
package com.example.myapplication

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    /**
     * Both helpers are created in onCreate; touching them earlier throws because they are
     * lateinit.
     */
    lateinit var api: ApiService
    lateinit var prefsHelper: PrefsHelper
    private lateinit var btnSubmit: Button
    private lateinit var progressBar: ProgressBar
    /**
     * False shows the login form; only enterRegisterMode and exitRegisterMode change it.
     */
    private var isRegisterMode = false

    /** 防止注册重复提交 */
    var submitting = false

    /** 是否允许普通用户注册（服务器授权） */
    var canRegister: Boolean = true

    /** 验证码ID */
    var captchaId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // These must exist before loadSavedCredentials and syncRegisterPermission below, since
        // both read them.
        api = ApiService(this)
        prefsHelper = PrefsHelper(this)

        btnSubmit = findViewById(R.id.btn_login)
        progressBar = findViewById(R.id.progress_bar)

        // 加载保存的凭证
        loadSavedCredentials()

        // One button serves both forms; the current mode picks the action at click time, not at
        // setup.
        btnSubmit.setOnClickListener {
            if (isRegisterMode) performRegister() else performLogin()
        }

        findViewById<TextView>(R.id.btn_switch_mode).setOnClickListener { switchMode() }
        findViewById<TextView>(R.id.link_terms).setOnClickListener { showTerms() }
        findViewById<TextView>(R.id.link_privacy).setOnClickListener { showPrivacy() }

        // 点击验证码图片切换
        findViewById<ImageView>(R.id.iv_captcha).setOnClickListener { loadCaptcha() }

        // No callback here, so this first fetch only updates canRegister and the switch text.
        syncRegisterPermission()
    }

    override fun onResume() {
        super.onResume()
        // Only in sign-up mode: if registration was closed while the screen was in the background,
        // drop back to the login form.
        if (isRegisterMode) {
            syncRegisterPermission { allow ->
                if (!allow) exitRegisterMode()
            }
        }
    }

    /**
     * On a failed request or a missing key, the previous canRegister is kept, so a network error
     * while it is true still allows sign-up. The callback runs on the main thread after
     * canRegister and the switch text are updated.
     */
    private fun syncRegisterPermission(callback: ((Boolean) -> Unit)? = null) {
        CoroutineScope(Dispatchers.IO).launch {
            val allow = try {
                val res = api.request("/api/register_permission")
                res.optBoolean("allow_normal", canRegister)
            } catch (e: Exception) {
                canRegister
            }
            withContext(Dispatchers.Main) {
                canRegister = allow
                updateSwitchText()
                callback?.invoke(allow)
            }
        }
    }

    /**
     * Text colour is set only in the login branch. The closed-registration tip is hidden in both
     * branches; only switchMode shows it.
     */
    fun updateSwitchText() {
        val switchBtn = findViewById<TextView>(R.id.btn_switch_mode)
        val closedTip = findViewById<TextView>(R.id.tv_register_closed)
        if (isRegisterMode) {
            switchBtn.text = "已有账号？返回登录"
            switchBtn.visibility = View.VISIBLE
            closedTip.visibility = View.GONE
        } else {
            switchBtn.text = if (canRegister) "没有账号？立即注册" else "注册功能未开放"
            switchBtn.setTextColor(getColor(if (canRegister) R.color.primary else R.color.text_secondary))
            closedTip.visibility = View.GONE
        }
    }

    private fun switchMode() {
        // Sign-up mode is entered only from inside the callback, after the server reports allow as
        // true.
        if (!isRegisterMode) {
            syncRegisterPermission { allow ->
                if (!allow) {
                    findViewById<TextView>(R.id.tv_register_closed).visibility = View.VISIBLE
                    Toast.makeText(this, "服务器当前未开放新用户注册", Toast.LENGTH_SHORT).show()
                    return@syncRegisterPermission
                }
                enterRegisterMode()
            }
        } else {
            exitRegisterMode()
        }
    }

    private fun updateAccountHint() {
        val editUsername = findViewById<EditText>(R.id.et_username)
        editUsername.hint = if (isRegisterMode) "用户名" else "用户名/手机号/邮箱"
    }

    /**
     * Hides the remember box and fetches a fresh captcha each time sign-up is opened.
     */
    private fun enterRegisterMode() {
        isRegisterMode = true
        findViewById<View>(R.id.layout_register_extra).visibility = View.VISIBLE
        findViewById<View>(R.id.cb_remember).visibility = View.GONE
        btnSubmit.text = "注册"
        updateAccountHint()
        updateSwitchText()
        loadCaptcha()
    }

    fun exitRegisterMode() {
        isRegisterMode = false
        findViewById<View>(R.id.layout_register_extra).visibility = View.GONE
        findViewById<View>(R.id.cb_remember).visibility = View.VISIBLE
        btnSubmit.text = "登录"
        updateAccountHint()
        updateSwitchText()
    }

    /**
     * Fields are filled only when both username and password are stored. Ticking the box makes the
     * next successful login save them again.
     */
    private fun loadSavedCredentials() {
        val saved = prefsHelper.getUsername()
        val password = prefsHelper.getPassword()
        if (saved != null && password != null) {
            findViewById<EditText>(R.id.et_username).setText(saved)
            findViewById<EditText>(R.id.et_password).setText(password)
            findViewById<CheckBox>(R.id.cb_remember).isChecked = true
        }
    }

    private fun performLogin() {
        // The account is trimmed but the password is not, so leading or trailing spaces stay part
        // of the password.
        val account = findViewById<EditText>(R.id.et_username).text.toString().trim()
        val password = findViewById<EditText>(R.id.et_password).text.toString()
        if (account.isEmpty()) { toast("请输入账号"); return }
        if (password.isEmpty()) { toast("请输入密码"); return }

        showLoading(true)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val result = api.login(account, password)
                withContext(Dispatchers.Main) {
                    showLoading(false)
                    if (result.optBoolean("success")) {
                        // Unticking the box on a successful login also deletes any details saved
                        // earlier.
                        if (findViewById<CheckBox>(R.id.cb_remember).isChecked) {
                            prefsHelper.saveUsername(account)
                            prefsHelper.savePassword(password)
                        } else prefsHelper.clearLoginInfo()
                        toast("登录成功")
                        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                        // Finishing keeps Back from returning to the login screen.
                        finish()
                    } else toast(result.optString("message", "登录失败"))
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showLoading(false)
                    toast("网络错误：${e.message}")
                }
            }
        }
    }

    private fun performRegister() {
        // These values are captured before the permission round trip and used as they were then,
        // even if edited meanwhile; the captcha input, by contrast, is read inside the callback.
        val account = findViewById<EditText>(R.id.et_username).text.toString().trim()
        val password = findViewById<EditText>(R.id.et_password).text.toString()
        val confirm = findViewById<EditText>(R.id.et_confirm_password).text.toString()
        val realName = findViewById<EditText>(R.id.et_real_name).text.toString().trim()
        val email = findViewById<EditText>(R.id.et_email).text.toString().trim()
        val phone = findViewById<EditText>(R.id.et_phone).text.toString().trim()

        // This guard is checked before the asynchronous permission check, but submitting is only
        // set once validation passes inside the callback.
        if (submitting) return

        // 每次注册前刷新授权状态，避免权限被关闭后仍可提交
        syncRegisterPermission { allow ->
            if (!allow) {
                toast("服务器当前未开放新用户注册")
                exitRegisterMode()
                return@syncRegisterPermission
            }

            when {
                // Checks run in order and the first failure wins. For example, password "abc" with
                // confirm "abd" reports the mismatch, not the 8-character minimum.
                account.isEmpty() || password.isEmpty() || confirm.isEmpty() -> { toast("请填写用户名和密码"); return@syncRegisterPermission }
                password != confirm -> { toast("两次输入的密码不一致"); return@syncRegisterPermission }
                realName.isEmpty() || email.isEmpty() || phone.isEmpty() -> { toast("请填写姓名、邮箱和手机号"); return@syncRegisterPermission }
                password.length < 8 -> { toast("密码长度至少8位"); return@syncRegisterPermission }
                // Only requires "@" and "." somewhere in the text, so "a.b@c" passes.
                !email.contains("@") || !email.contains(".") -> { toast("邮箱格式不正确"); return@syncRegisterPermission }
                // Needs exactly 11 digits. "1380013800" (10 digits) fails, and so does any value
                // with a space or "+".
                phone.length != 11 || !phone.all { it.isDigit() } -> { toast("手机号格式不正确，请输入11位数字"); return@syncRegisterPermission }
                !findViewById<CheckBox>(R.id.cb_agree).isChecked -> { toast("请先阅读并同意用户协议和隐私政策"); return@syncRegisterPermission }
            }

            // 验证码验证
            val captchaInput = findViewById<EditText>(R.id.et_captcha).text.toString().trim()
            // Exactly five ASCII letters or digits, case kept as typed; "ab12" and "ab123x" are
            // both rejected.
            if (!captchaInput.matches(Regex("^[A-Za-z0-9]{5}$"))) { toast("请输入正确的5位验证码"); return@syncRegisterPermission }

            submitting = true
            showLoading(true)
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // Sends the id from the most recent successful loadCaptcha, paired with what
                    // the user typed.
                    val result = api.register(account, password, confirm, realName, email, phone, captchaId, captchaInput)
                    withContext(Dispatchers.Main) {
                        submitting = false
                        showLoading(false)
                        if (result.optBoolean("success")) {
                            // The dialog cannot be dismissed, so its button is the only way out.
                            // The button returns to login and refills both fields with the new
                            // account.
                            AlertDialog.Builder(this@LoginActivity)
                                .setTitle("注册成功")
                                .setMessage("账号注册成功，账号密码已自动填入，可直接登录")
                                .setCancelable(false)
                                .setPositiveButton("好的") { _, _ ->
                                    exitRegisterMode()
                                    findViewById<EditText>(R.id.et_username).setText(account)
                                    findViewById<EditText>(R.id.et_password).setText(password)
                                }
                                .show()
                        } else {
                            // A failed attempt loads a new captcha, which also clears the typed
                            // captcha.
                            toast(result.optString("message", "注册失败"))
                            // 注册失败时刷新验证码
                            loadCaptcha()
                        }
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        submitting = false
                        showLoading(false)
                        toast("网络错误：${e.message}")
                    }
                }
            }
        }
    }

    /**
     * Disabling the button while a request runs stops a second login from starting; registration
     * also relies on submitting.
     */
    fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        btnSubmit.isEnabled = !show
    }

    /** 加载验证码图片 */
    fun loadCaptcha() {
        // Runs on IO. captchaId is replaced before the new image is shown. Any exception, or a
        // response without success, leaves the old image and id in place with no message.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val res = api.getCaptcha()
                if (res.optBoolean("success")) {
                    captchaId = res.optString("captcha_id")
                    val imgData = res.optString("image")
                    // Strips the PNG data URI prefix when present; bare Base64 passes through
                    // unchanged.
                    val base64 = imgData.removePrefix("data:image/png;base64,")
                    val bytes = Base64.decode(base64, Base64.DEFAULT)
                    // BitmapFactory returns null for bytes it cannot decode, which leaves the
                    // captcha view empty.
                    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    withContext(Dispatchers.Main) {
                        findViewById<ImageView>(R.id.iv_captcha).setImageBitmap(bitmap)
                        findViewById<EditText>(R.id.et_captcha).setText("")
                    }
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Static text; only the app name is filled in from resources.
     */
    private fun showTerms() {
        AlertDialog.Builder(this).setTitle("用户协议")
            .setMessage("欢迎使用${getString(R.string.app_name)}\n\n1. 请提供真实、准确的个人信息\n2. 您有义务保护个人账户和密码的安全\n3. 禁止发布违法、违规内容\n4. 我们尊重并保护您的个人隐私\n5. 使用本系统即表示您同意本协议")
            .setPositiveButton("我已了解", null).show()
    }

    private fun showPrivacy() {
        AlertDialog.Builder(this).setTitle("隐私政策")
            .setMessage("隐私保护承诺\n\n1. 我们收集的信息仅用于改善服务质量\n2. 未经您的同意，不会向第三方透露个人信息\n3. 采用行业标准的安全措施保护数据\n4. 您有权查看、修改或删除个人信息\n5. 如有疑问，请联系我们的客服团队")
            .setPositiveButton("我已了解", null).show()
    }

    /**
     * Every call in this class runs on the main thread, either in a click handler, in a
     * withContext(Main) block or in a permission callback.
     */
    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

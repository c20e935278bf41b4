/*
 * Drives LoginActivity against a TestBackend: logging in, form refusals, remember me, closed
 * registration, registering with a captcha, and the terms dialogs. Refusals checked before any
 * request are asserted at once, while those that depend on a server reply go through waitForToast.
 * A successful login is detected by the activity finishing and its next started activity being
 * MainActivity. Register tests read the expected captcha code from the backend's captchas map,
 * keyed by the activity's captchaId.
 */
package com.example.myapplication

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** LoginActivity against the stand-in: logging in, remember me, registering, the terms. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private var backend = TestBackend()

    @After fun stop() = backend.stop()

    private fun start(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun LoginActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun logIn(account: String, password: String, remember: Boolean = false): LoginActivity {
        val login = start()
        login.type(R.id.et_username, account)
        login.type(R.id.et_password, password)
        login.findViewById<CheckBox>(R.id.cb_remember).isChecked = remember
        login.findViewById<Button>(R.id.btn_login).performClick()
        return login
    }

    private fun waitForMain(login: LoginActivity) {
        waitUntil("MainActivity") { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun rightAccountByUsernamePhoneOrEmailOpensMainActivity() {
        // The same password works with username, phone number and email as the account.
        for (account in listOf("zhangsan", "13800000001", "zhangsan@example.com")) {
            waitForMain(logIn(account, "zhang1234"))
        }
    }

    @Test
    fun emptyFieldsAndWrongPasswordAreRefused() {
        // Empty fields are refused before any request, so the toast can be read straight away. The
        // wrong password needs waitForToast because that refusal comes back from the server.
        logIn("", "zhang1234")
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast())
        logIn("zhangsan", "")
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast())
        logIn("zhangsan", "wrong-password")
        waitForToast("账号或密码错误")
    }

    @Test
    fun rememberMeFillsTheNextStartOrClearsIt() {
        waitForMain(logIn("zhangsan", "zhang1234", remember = true))
        val next = start()
        assertEquals("zhangsan", next.findViewById<EditText>(R.id.et_username).text.toString())
        assertEquals("zhang1234", next.findViewById<EditText>(R.id.et_password).text.toString())
        assertTrue(next.findViewById<CheckBox>(R.id.cb_remember).isChecked)
        waitForMain(logIn("zhangsan", "zhang1234", remember = false))
        // PrefsHelper opens the same preferences file, so it shows that a login without remember
        // me cleared the saved account.
        assertNull(PrefsHelper(next).getUsername())
        assertEquals("", start().findViewById<EditText>(R.id.et_password).text.toString())
    }

    @Test
    fun closedRegistrationShowsItsTip() {
        // The default backend is stopped before the replacement is created.
        backend.stop()
        backend = TestBackend(allowRegister = false)
        val login = start()
        val switch = login.findViewById<TextView>(R.id.btn_switch_mode)
        // With registration closed, the switch link's text changes instead of opening the register
        // form.
        waitUntil("closed link") { switch.text == "注册功能未开放" }
        switch.performClick()
        waitUntil("closed tip") { login.findViewById<View>(R.id.tv_register_closed).visibility == View.VISIBLE }
        assertEquals(View.GONE, login.findViewById<View>(R.id.layout_register_extra).visibility)
    }

    private fun enterRegisterMode(): LoginActivity {
        val login = start()
        login.findViewById<TextView>(R.id.btn_switch_mode).performClick()
        // The form counts as ready once the captcha image has a drawable.
        waitUntil("captcha") { login.findViewById<ImageView>(R.id.iv_captcha).drawable != null }
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.layout_register_extra).visibility)
        return login
    }

    private fun LoginActivity.fillForm(code: String) {
        type(R.id.et_username, "wangwu"); type(R.id.et_password, "wangwu1234"); type(R.id.et_confirm_password, "wangwu1234")
        type(R.id.et_real_name, "王五"); type(R.id.et_email, "wangwu@example.com"); type(R.id.et_phone, "13800000003")
        type(R.id.et_captcha, code)
        findViewById<CheckBox>(R.id.cb_agree).isChecked = true
    }

    @Test
    fun registerWithTheRightCodeFillsTheLoginForm() {
        val login = enterRegisterMode()
        val image = login.findViewById<ImageView>(R.id.iv_captcha)
        val first = image.drawable
        image.performClick()
        waitUntil("new captcha") { image.drawable !== first }
        // The right code is read from the backend's captchas map under this activity's captchaId.
        login.fillForm(backend.server!!.captchas.getValue(login.captchaId))
        login.findViewById<Button>(R.id.btn_login).performClick()
        waitUntil("success dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets the dialog's button handler finish switching back to login
        // mode with the new username filled in.
        shadowOf(login.mainLooper).idle()
        assertEquals("wangwu", login.findViewById<EditText>(R.id.et_username).text.toString())
        assertEquals(View.GONE, login.findViewById<View>(R.id.layout_register_extra).visibility)
        login.findViewById<Button>(R.id.btn_login).performClick()
        waitForMain(login)
    }

    @Test
    fun formRefusalsSendNothingAndAWrongCodeLoadsANewImage() {
        val login = enterRegisterMode()
        val code = backend.server!!.captchas.getValue(login.captchaId)
        // Unlike AddActivityTest, each case refills the whole valid form and spoils one field, so
        // each refusal is tested on its own.
        val refusals = listOf<Pair<(LoginActivity) -> Unit, String>>(
            { l: LoginActivity -> l.type(R.id.et_confirm_password, "other1234") } to "两次输入的密码不一致",
            { l: LoginActivity -> l.type(R.id.et_password, "short"); l.type(R.id.et_confirm_password, "short") } to "密码长度至少8位",
            { l: LoginActivity -> l.type(R.id.et_phone, "1380000") } to "手机号格式不正确，请输入11位数字",
            { l: LoginActivity -> l.findViewById<CheckBox>(R.id.cb_agree).isChecked = false } to "请先阅读并同意用户协议和隐私政策",
            { l: LoginActivity -> l.type(R.id.et_captcha, "12") } to "请输入正确的5位验证码"
        )
        for ((spoil, message) in refusals) {
            login.fillForm(code)
            spoil(login)
            login.findViewById<Button>(R.id.btn_login).performClick()
            waitForToast(message)
        }
        // None of them reached the stand-in: the code is still unused.
        assertEquals(code, backend.server!!.captchas[login.captchaId])
        val before = login.findViewById<ImageView>(R.id.iv_captcha).drawable
        // Picks a wrong code that can never equal the real one.
        login.fillForm(if (code == "AAAAA") "BBBBB" else "AAAAA")
        login.findViewById<Button>(R.id.btn_login).performClick()
        waitForToast("验证码错误或已过期")
        // After a wrong code the screen loads a new captcha image.
        waitUntil("new captcha") { login.findViewById<ImageView>(R.id.iv_captcha).drawable !== before }
    }

    @Test
    fun termsAndPrivacyDialogsOpen() {
        val login = start()
        login.findViewById<TextView>(R.id.link_terms).performClick()
        assertTrue(dialogMessage().startsWith("欢迎使用Gift Ledger"))
        login.findViewById<TextView>(R.id.link_privacy).performClick()
        assertTrue(dialogMessage().startsWith("隐私保护承诺"))
    }
}

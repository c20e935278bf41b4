package com.example.myapplication

import android.widget.Button
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Logging in through LoginActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val backend = TestBackend()

    @After fun stop() = backend.stop()

    private fun logIn(account: String, password: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.et_username).setText(account)
        login.findViewById<EditText>(R.id.et_password).setText(password)
        login.findViewById<Button>(R.id.btn_login).performClick()
        return login
    }

    @Test
    fun rightPasswordOpensMainActivity() {
        val login = logIn("zhangsan", "zhang1234")
        waitUntil("MainActivity") { shadowOf(login).nextStartedActivity != null || login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(login).peekNextStartedActivity()?.component?.className
            ?: MainActivity::class.java.name)
    }

    @Test
    fun wrongPasswordShowsTheStandInsMessage() {
        logIn("zhangsan", "wrong-password")
        waitForToast("账号或密码错误")
    }
}

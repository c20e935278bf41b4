/*
 * Resolves the package's launch intent from the manifest, checks that it targets LoginActivity and
 * starts that activity with it. It then prints the visible texts together with the
 * giftregistry.base_url system property, and compares the first four texts with the login screen's
 * title, remember box, button and register link.
 */
package com.example.myapplication

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start: the launcher activity comes up against the stand-in and shows the login screen. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val backend = TestBackend()

    @After fun stop() = backend.stop()

    @Test
    fun launcherShowsLoginScreen() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        waitUntil { true }
        val texts = textsOf(login.window.decorView)
        // Printed for the test log only; no assertion depends on it.
        println("Launcher screen (${System.getProperty("giftregistry.base_url")}): " + texts.joinToString(" | "))
        assertEquals(listOf("Gift Ledger", "记住密码", "登录", "没有账号？立即注册"), texts.take(4))
    }
}

/*
 * Drives the Mine tab of MainActivity against a TestBackend server that each test starts for
 * itself. Every test logs in through openMain, waits until the profile card shows the account,
 * then clicks buttons and fills or confirms the dialogs they open. A separate ApiService on the
 * same application lets a test read the token after logout or log in again on a new backend. The
 * @After hook stops whichever backend the field holds at the end, which matters because the
 * update-check test replaces it partway through.
 */
package com.example.myapplication

import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The Mine tab against the stand-in: profile, edit profile, password, about, suili, logout. */
@RunWith(RobolectricTestRunner::class)
class MineFragmentTest {
    /**
     * A var because the update-check test swaps in a server that reports another version, and
     * stop() must then stop that replacement.
     */
    private var backend = TestBackend()
    /**
     * Built on the same application as the screens, so its getAuthToken() shows whether logout or
     * a 401 cleared the session.
     */
    private val api = ApiService(RuntimeEnvironment.getApplication())

    @After fun stop() = backend.stop()

    /**
     * The profile loads asynchronously, so the main looper is run until the username view shows
     * the account, and later checks on the card rely on that load being done.
     */
    private fun openMine(): MainActivity {
        val main = openMain("zhangsan", "zhang1234", R.id.nav_mine)
        waitUntil("profile") { main.findViewById<TextView>(R.id.tv_username)?.text == "zhangsan" }
        return main
    }

    /**
     * Types values into the latest dialog's fields in order, then presses its positive button. zip
     * stops at the shorter list, so passing fewer than three values leaves the remaining fields
     * untouched.
     */
    private fun fillDialog(vararg values: String) {
        val dialog = ShadowDialog.getLatestDialog()
        listOf(R.id.et_field1, R.id.et_field2, R.id.et_field3).zip(values)
            .forEach { (id, v) -> dialog.findViewById<EditText>(id).setText(v) }
        pressDialogButton(AlertDialog.BUTTON_POSITIVE)
    }

    @Test
    fun profileCardShowsAndEditProfileSaves() {
        val main = openMine()
        assertEquals("张三", main.findViewById<TextView>(R.id.tv_real_name).text.toString())
        assertEquals("张", main.findViewById<TextView>(R.id.tv_avatar).text.toString())
        main.findViewById<TextView>(R.id.btn_edit_profile).performClick()
        // An empty second field is refused without a request, so the toast is read at once with no
        // wait.
        fillDialog("张三丰", "", "13900000000")
        assertEquals("姓名、邮箱、手机号不能为空", ShadowToast.getTextOfLatestToast())
        main.findViewById<TextView>(R.id.btn_edit_profile).performClick()
        // The reopened dialog is prefilled with the unchanged name, which shows that the refused
        // edit saved nothing.
        assertEquals("张三", ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.et_field1).text.toString())
        fillDialog("张三丰", "zsf@example.com", "13900000000")
        // Saving needs a server reply, so the test waits on the phone view and only then reads the
        // name, which the same refresh sets.
        waitUntil("saved profile") { main.findViewById<TextView>(R.id.tv_phone).text.toString() == "13900000000" }
        assertEquals("张三丰", main.findViewById<TextView>(R.id.tv_real_name).text.toString())
    }

    @Test
    fun changePasswordRefusesThenChangesIt() {
        val main = openMine()
        val open = { main.findViewById<TextView>(R.id.btn_change_password).performClick() }
        // A new-password mismatch and a new password that is too short are both refused inside the
        // dialog before any request, so their toasts are checked without waiting.
        open(); fillDialog("zhang1234", "newpass1", "newpass2")
        assertEquals("两次输入的新密码不一致", ShadowToast.getTextOfLatestToast())
        open(); fillDialog("zhang1234", "abc", "abc")
        assertEquals("新密码长度至少6位", ShadowToast.getTextOfLatestToast())
        // A wrong current password is refused only by the server, so waitForToast polls until the
        // reply's toast appears.
        open(); fillDialog("wrong-old", "newpass1", "newpass1")
        waitForToast("当前密码错误")
        // Only a valid change shows the closing message, and the login on the shared ApiService
        // then proves that the server accepts the new password.
        open(); fillDialog("zhang1234", "newpass1", "newpass1")
        waitUntil("done dialog") { dialogMessage() == "当前登录状态保持不变，下次登录请使用新密码" }
        assertTrue(runBlocking { api.login("zhangsan", "newpass1") }.optBoolean("success"))
    }

    /**
     * The about dialog's message starts with the installed version, and its positive button starts
     * the version check against whichever backend is current.
     */
    private fun checkUpdate(main: MainActivity) {
        main.findViewById<TextView>(R.id.btn_about).performClick()
        assertTrue(dialogMessage().startsWith("2.0.3"))
        pressDialogButton(AlertDialog.BUTTON_POSITIVE)
    }

    @Test
    fun checkUpdateComparesTheLatestVersionWithTheApps() {
        val main = openMine()
        checkUpdate(main)
        // With the default backend both versions are 2.0.3, so the result reports that no update
        // is needed.
        waitUntil("up-to-date dialog") { dialogMessage() == "2.0.3，无需更新。" }
        backend.stop()
        // The first server is stopped before the second is created, and the new TestBackend points
        // the base URL at its own port.
        backend = TestBackend(appVersion = "2.1.0")
        // The new stand-in knows no session: log in again on this screen's ApiService.
        runBlocking { api.login("zhangsan", "zhang1234") }
        checkUpdate(main)
        // The reply now carries 2.1.0, so the message names it together with the installed v2.0.3.
        waitUntil("update dialog") { dialogMessage().startsWith("2.1.0 已发布（当前 v2.0.3）") }
    }

    @Test
    fun suiliEntryOpensSuiliActivity() {
        val main = openMine()
        main.findViewById<TextView>(R.id.btn_suili).performClick()
        // Under Robolectric the intent is recorded rather than launched, so the next started
        // activity's component is compared by class name.
        assertEquals(SuiliActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun logoutGoesToLoginWithTheSessionCleared() {
        val main = openMine()
        // Logout first asks for confirmation. The positive button then finishes MainActivity,
        // starts LoginActivity and leaves the shared ApiService with no token.
        main.findViewById<TextView>(R.id.btn_logout).performClick()
        assertEquals("确定要退出当前账号吗？", dialogMessage())
        pressDialogButton(AlertDialog.BUTTON_POSITIVE)
        waitUntil("LoginActivity") { main.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertNull(api.getAuthToken())
    }

    @Test
    fun expiredSessionOnEveryTabGoesBackToLogin() {
        // Each tab gets a fresh login and a fresh MainActivity, because the redirect finished the
        // activity from the previous pass.
        for (tab in listOf(R.id.nav_home, R.id.nav_gifts, R.id.nav_stats, R.id.nav_family, R.id.nav_mine)) {
            val main = openMain("zhangsan", "zhang1234")
            // The stand-in forgets the token, so the tab's next request is answered 401.
            runBlocking { api.logout() }
            // Selecting the tab makes its fragment send a request with the dropped token, and the
            // wait passes only once the redirect finishes the activity.
            main.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottom_nav)
                .selectedItemId = tab
            waitUntil("LoginActivity from tab $tab") { main.isFinishing }
            assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
            assertNull(api.getAuthToken())
        }
    }
}

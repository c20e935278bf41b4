/*
 * Runs FamilyFragment inside MainActivity for two accounts, zhangsan as family owner and lisi as
 * applicant. Each switch of account opens a new MainActivity through openMain, so every check
 * reads a screen that has just reloaded its data. The first test covers creating a family and
 * copying its invite code. The second walks one family through apply, withdraw, reject, approve, a
 * read-only shared record, leave and disband. Dialog inputs are filled by id or found by tree
 * search, then confirmed with the positive button.
 */
package com.example.myapplication

import android.content.ClipboardManager
import android.content.Context
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** FamilyFragment inside MainActivity against the stand-in, with two accounts. */
@RunWith(RobolectricTestRunner::class)
class FamilyFragmentTest {
    private val backend = TestBackend()
    private val api = ApiService(RuntimeEnvironment.getApplication())

    @After fun stop() = backend.stop()

    private fun openFamily(account: String, password: String) = openMain(account, password, R.id.nav_family)

    private fun MainActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.lines(id: Int) = textsOf(findViewById<LinearLayout>(id))

    /**
     * Both the create dialog (name, description) and the join dialog (code, message) use et_field1
     * and et_field2.
     */
    private fun fillDialog(first: String, second: String) {
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_field1).setText(first)
        dialog.findViewById<EditText>(R.id.et_field2).setText(second)
        pressDialogButton(AlertDialog.BUTTON_POSITIVE)
    }

    /**
     * Finds the first view in the window showing this text and clicks it. This reaches buttons
     * inside rows built at runtime, which have no fixed id to look up.
     */
    private fun MainActivity.tap(text: String) {
        viewWithText(window.decorView, text)!!.performClick()
        waitUntil { true }
    }

    @Test
    fun createFamilyShowsThePanelAndCopiesTheCode() {
        val main = openFamily("zhangsan", "zhang1234")
        waitUntil("no-family panel") { main.visible(R.id.layout_no_family) }
        main.findViewById<View>(R.id.btn_create_family).performClick()
        // A name made only of spaces is refused, so the name is checked after trimming.
        fillDialog("  ", "")
        assertEquals("请输入家庭名称", ShadowToast.getTextOfLatestToast())
        main.findViewById<View>(R.id.btn_create_family).performClick()
        fillDialog("张家", "和睦一家")
        waitUntil("family panel") { main.visible(R.id.layout_family) }
        assertEquals("张家", main.text(R.id.tv_family_name))
        // Info reads creator name · member count · description. Here that is 张三, 1 member and the
        // description given at creation.
        assertEquals("创建者：张三 · 1 位成员 · 和睦一家", main.text(R.id.tv_family_info))
        assertEquals("解散家庭", main.text(R.id.btn_leave_family))
        val code = main.text(R.id.tv_invite_code)
        // Only the length of the invite code is checked, because its content is generated.
        assertEquals(6, code.length)
        main.findViewById<View>(R.id.btn_copy_code).performClick()
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    private fun apply(code: String, message: String): MainActivity {
        val lisi = openFamily("lisi", "lisi1234")
        waitUntil("no-family panel") { lisi.visible(R.id.layout_no_family) }
        lisi.findViewById<View>(R.id.btn_join_family).performClick()
        val codeField = ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.et_field1)
        // The code field must accept letters, so its input class has to be plain text and not a
        // number class.
        assertEquals(InputType.TYPE_CLASS_TEXT, codeField.inputType and InputType.TYPE_MASK_CLASS)
        // The code is entered in lowercase, so joining must still match it.
        fillDialog(code.lowercase(), message)
        waitUntil("pending application") { lisi.lines(R.id.layout_my_applications).any { "待审核" in it } }
        return lisi
    }

    @Test
    fun applyWithdrawRejectApproveLeaveAndDisband() {
        // The owner's family is created through the API to save the UI steps already covered
        // above.
        val code = runBlocking {
            api.login("zhangsan", "zhang1234")
            api.createFamily("张家", "").getString("invite_code")
        }
        // lisi applies and withdraws.
        var lisi = apply(code, "我是李四")
        assertTrue(lisi.lines(R.id.layout_my_applications)[0].startsWith("张家（邀请码） · 待审核 · "))
        lisi.tap("撤回申请")
        pressDialogButton(AlertDialog.BUTTON_POSITIVE)
        waitUntil("withdrawn") { lisi.lines(R.id.layout_my_applications).isEmpty() }

        // lisi applies again; the owner rejects with a note, and lisi sees the refusal.
        apply(code, "我是李四")
        var owner = openFamily("zhangsan", "zhang1234")
        waitUntil("pending card") { owner.visible(R.id.card_join_applications) }
        assertEquals("加入申请（1 条待审核）", owner.text(R.id.tv_join_apply_title))
        // lisi has no relationship set, so 未填写关系 is shown. The message follows on a new line after
        // 留言：.
        assertTrue(owner.lines(R.id.layout_join_applications)[0].let { it.startsWith("李四 · 未填写关系 · ") && it.endsWith("\n留言：我是李四") })
        owner.tap("拒绝")
        // The reject dialog has no id to look up, so the note field is found as the first EditText
        // in its view tree.
        val note = findEditText(ShadowDialog.getLatestDialog().window!!.decorView)!!
        note.setText("人已满")
        pressDialogButton(AlertDialog.BUTTON_POSITIVE)
        // The pending card hides once no applications are left to review.
        waitUntil("card hidden") { !owner.visible(R.id.card_join_applications) }
        lisi = openFamily("lisi", "lisi1234")
        waitUntil("refusal") { lisi.lines(R.id.layout_my_applications).any { "已拒绝" in it } }

        // lisi applies once more and the owner approves: both see the members, their own row marked.
        apply(code, "")
        owner = openFamily("zhangsan", "zhang1234")
        waitUntil("pending card") { owner.visible(R.id.card_join_applications) }
        owner.tap("同意")
        pressDialogButton(AlertDialog.BUTTON_POSITIVE)
        // Each member adds two lines, name then role, so 4 lines means 2 members. The role line
        // gets （我） on the viewer's own row.
        waitUntil("two members") { owner.lines(R.id.layout_members).size == 4 }
        assertEquals(listOf("zhangsan", "创建者（我）", "lisi", "成员"), owner.lines(R.id.layout_members))
        addGift(api, "name" to "周八", "event_name" to "婚礼", "money_amount" to 100)
        lisi = openFamily("lisi", "lisi1234")
        waitUntil("member panel") { lisi.lines(R.id.layout_members).size == 4 }
        assertEquals(listOf("zhangsan", "创建者", "lisi", "成员（我）"), lisi.lines(R.id.layout_members))
        assertEquals("退出家庭", lisi.text(R.id.btn_leave_family))

        // The owner's record shows to lisi in the Gifts tab, read-only.
        lisi.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_gifts
        waitUntil("ledger") { lisi.findViewById<RecyclerView>(R.id.rv_gifts)?.adapter?.itemCount == 1 }
        lisi.findViewById<RecyclerView>(R.id.rv_gifts).clickRow(0)
        assertTrue(dialogMessage().endsWith("※ 该记录由家庭成员录入，仅可查看"))

        // lisi leaves, then the owner disbands: each sees the no-family panel.
        lisi = openFamily("lisi", "lisi1234")
        // Waiting on both the panel and the button label makes sure this reopened screen has
        // loaded lisi's membership before leaving.
        waitUntil("member panel") { lisi.visible(R.id.layout_family) && lisi.text(R.id.btn_leave_family) == "退出家庭" }
        lisi.findViewById<View>(R.id.btn_leave_family).performClick()
        pressDialogButton(AlertDialog.BUTTON_POSITIVE)
        waitUntil("left") { lisi.visible(R.id.layout_no_family) }
        owner = openFamily("zhangsan", "zhang1234")
        waitUntil("owner panel") { owner.visible(R.id.layout_family) && owner.text(R.id.btn_leave_family) == "解散家庭" }
        owner.findViewById<View>(R.id.btn_leave_family).performClick()
        pressDialogButton(AlertDialog.BUTTON_POSITIVE)
        waitUntil("disbanded") { owner.visible(R.id.layout_no_family) }
    }

    /**
     * Depth-first search that returns the first EditText found, or null if there is none.
     */
    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }
}

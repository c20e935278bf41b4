/*
 * Checks the Home, Gifts and Stats tabs of MainActivity against records added through ApiService
 * before the screen opens. Each test reads totals, the filtered summary line and list rows, and
 * changes spinners and the keyword field to check that filters combine. Row clicks open dialogs
 * whose text or list items are driven from here. The expected sums are built from the money
 * amounts added, with records that have no money_amount counted as 0.
 */
package com.example.myapplication

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The Home, Gifts and Stats tabs against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class GiftScreensTest {
    private val backend = TestBackend()
    private val api = ApiService(RuntimeEnvironment.getApplication())

    @After fun stop() = backend.stop()

    private fun text(main: MainActivity, id: Int) = main.findViewById<TextView>(id).text.toString()

    @Test
    fun homeShowsTotalsFiltersAndDetail() {
        runBlocking { api.login("zhangsan", "zhang1234") }
        // 52 × 10 = 520, plus 韩梅梅's 200, gives ¥720.00 over 54 records. 李雷 has no money. 婚礼 and 寿宴
        // make the event count 2.
        repeat(52) { addGift(api, "name" to "宾客$it", "event_name" to "婚礼", "money_amount" to 10) }
        addGift(api, "name" to "李雷", "relationship" to "朋友", "event_name" to "寿宴", "gift_name" to "茶叶2盒")
        addGift(api, "name" to "韩梅梅", "relationship" to "同事", "event_name" to "寿宴", "money_amount" to 200, "money_type" to "红包")
        val main = openMain("zhangsan", "zhang1234")
        waitUntil("totals") { text(main, R.id.tv_total_count) == "54" }
        assertEquals("720.00", text(main, R.id.tv_total_money))
        assertEquals("2", text(main, R.id.tv_event_count))
        // Every match is counted and summed, but only the first 50 are listed.
        assertEquals("查询结果：54 条 · ¥720.00", text(main, R.id.tv_result_summary))
        // Only the list is capped at 50 rows.
        assertEquals(50, main.findViewById<RecyclerView>(R.id.rv_results).adapter!!.itemCount)

        main.findViewById<Spinner>(R.id.sp_event).select("寿宴")
        // 寿宴 holds 李雷 (0) and 韩梅梅 (200).
        assertEquals("查询结果：2 条 · ¥200.00", text(main, R.id.tv_result_summary))
        main.findViewById<Spinner>(R.id.sp_type).select("礼品")
        // The 礼品 type keeps only records with a gift_name, which leaves 李雷.
        assertEquals("查询结果：1 条 · ¥0.00", text(main, R.id.tv_result_summary))
        main.findViewById<Spinner>(R.id.sp_type).select("全部类型")
        main.findViewById<EditText>(R.id.et_keyword).setText("韩")
        assertEquals("查询结果：1 条 · ¥200.00", text(main, R.id.tv_result_summary))
        main.findViewById<TextView>(R.id.btn_clear).performClick()
        assertEquals("", main.findViewById<EditText>(R.id.et_keyword).text.toString())
        // Clear only empties the keyword. The 寿宴 event filter stays on, so the result goes back to
        // 2 records.
        assertEquals("查询结果：2 条 · ¥200.00", text(main, R.id.tv_result_summary))

        main.findViewById<RecyclerView>(R.id.rv_results).clickRow(0)
        // A missing date shows as —, and money_type is shown in parentheses after the amount.
        assertEquals("姓名：韩梅梅\n关系：同事\n事件：寿宴\n日期：—\n礼金：￥200.00（红包）", dialogMessage())
    }

    @Test
    fun ledgerFiltersEditsDeletesAndShowsFamilyRecordsReadOnly() {
        joinFamily(api)
        addGift(api, "name" to "赵六", "relationship" to "亲戚", "event_name" to "婚礼", "money_amount" to 500)
        addGift(api, "name" to "钱七", "relationship" to "同学", "event_name" to "婚礼", "gift_name" to "酒2瓶")
        val main = openMain("zhangsan", "zhang1234", R.id.nav_gifts)
        // 赵六's 500 plus 钱七's 0 makes 500, so the 800 total means the family record 王芳 adds 300.
        waitUntil("ledger") { text(main, R.id.tv_summary) == "共 3 条 · ¥800.00" }
        main.findViewById<Spinner>(R.id.sp_rel).select("亲戚")
        assertEquals("共 1 条 · ¥500.00", text(main, R.id.tv_summary))
        main.findViewById<Spinner>(R.id.sp_rel).select("全部关系")
        main.findViewById<Spinner>(R.id.sp_event).select("婚礼")
        main.findViewById<Spinner>(R.id.sp_type).select("礼品")
        main.findViewById<EditText>(R.id.et_keyword).setText("钱")
        // Relationship, event, type and keyword filters all apply together.
        assertEquals("共 1 条 · ¥0.00", text(main, R.id.tv_summary))
        main.findViewById<EditText>(R.id.et_keyword).setText("")
        main.findViewById<Spinner>(R.id.sp_event).select("全部事件")
        main.findViewById<Spinner>(R.id.sp_type).select("全部类型")

        // Newest first: 钱七, 赵六, then lisi's 王芳.
        val rv = main.findViewById<RecyclerView>(R.id.rv_gifts)
        rv.clickRow(2)
        assertTrue(dialogMessage().endsWith("※ 该记录由家庭成员录入，仅可查看"))
        // On the user's own record the row dialog is a list: item 0 starts AddActivity with that
        // record's gift_id, and item 1 deletes after confirmation.
        rv.clickRow(0)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        val edit = shadowOf(main).nextStartedActivity
        assertEquals(AddActivity::class.java.name, edit.component!!.className)
        assertTrue(edit.getIntExtra("gift_id", -1) > 0)
        rv.clickRow(0)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        pressDialogButton(AlertDialog.BUTTON_POSITIVE)
        // Deleting 钱七 drops the count to 2 but leaves the sum at 800, because 钱七 carried no money.
        waitUntil("reload") { text(main, R.id.tv_summary) == "共 2 条 · ¥800.00" }
        main.findViewById<android.view.View>(R.id.fab_add).performClick()
        val add = shadowOf(main).nextStartedActivity
        // The add button starts AddActivity without a gift_id, so it opens in new-record mode.
        assertEquals(-1, add.getIntExtra("gift_id", -1))
    }

    @Test
    fun statsShowsTotalsAndRowsLargestFirst() {
        runBlocking { api.login("zhangsan", "zhang1234") }
        addGift(api, "name" to "甲", "relationship" to "朋友", "event_name" to "婚礼", "money_amount" to 100)
        addGift(api, "name" to "乙", "relationship" to "亲戚", "event_name" to "寿宴", "money_amount" to 300, "gift_name" to "酒1瓶")
        addGift(api, "name" to "丙", "relationship" to "朋友", "event_name" to "婚礼", "money_amount" to 50)
        val main = openMain("zhangsan", "zhang1234", R.id.nav_stats)
        // 100 + 300 + 50 = 450. Only 乙 has a gift_name, so the gift count is 1.
        waitUntil("stats") { text(main, R.id.tv_total_count) == "3" }
        assertEquals("450.00", text(main, R.id.tv_total_money))
        assertEquals("1", text(main, R.id.tv_gift_count))
        fun rows(id: Int) = main.findViewById<LinearLayout>(id).let { l ->
            (0 until l.childCount).map { textsOf(l.getChildAt(it)).joinToString(" ") }
        }
        // Rows are ordered by amount: 寿宴's single ¥300 comes before 婚礼's two records totalling
        // ¥150.
        assertEquals(listOf("寿宴 1 笔 ¥300.00", "婚礼 2 笔 ¥150.00"), rows(R.id.layout_by_event))
        assertEquals(listOf("亲戚 1 笔 ¥300.00", "朋友 2 笔 ¥150.00"), rows(R.id.layout_by_relation))
    }
}

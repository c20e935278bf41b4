/*
 * Drives AddActivity under Robolectric in three ways: a new record through a freshly created
 * event, the event picker's date rules, and editing, updating and deleting a stored record. A
 * direct ApiService first logs in or joins a family, so the records and events the screen loads
 * already exist on the backend. Each flow goes from the event step (card_create or card_select) to
 * the gift form (layout_step2) and its item rows. Checks read both the views and what api.getGifts
 * returns. The last two tests call parseGiftNameToItems and Gift.fromJSON directly, with no
 * backend data behind them.
 */
package com.example.myapplication

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** AddActivity against the stand-in: a new record, editing one, and the rules beneath. */
@RunWith(RobolectricTestRunner::class)
class AddActivityTest {
    private val backend = TestBackend()
    private val api = ApiService(RuntimeEnvironment.getApplication())

    @After fun stop() = backend.stop()

    /**
     * Without a gift_id extra the screen opens in new-record mode; with one it loads that record
     * for editing. setup() runs the activity through create, start and resume.
     */
    private fun open(giftId: Int? = null): AddActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), AddActivity::class.java)
        if (giftId != null) intent.putExtra("gift_id", giftId)
        return Robolectric.buildActivity(AddActivity::class.java, intent).setup().get()
    }

    /**
     * INVISIBLE and GONE both count as not visible here.
     */
    private fun AddActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun AddActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * The waitUntil with an always-true condition follows every click so the click's results can
     * land before the next assertion.
     */
    private fun AddActivity.click(id: Int) { findViewById<View>(id).performClick(); waitUntil { true } }
    private fun AddActivity.rows() = findViewById<LinearLayout>(R.id.layout_gift_items)
    private fun AddActivity.row(i: Int) = rows().getChildAt(i)

    @Test
    fun newRecordThroughACreatedEvent() {
        runBlocking { api.login("zhangsan", "zhang1234") }
        val add = open()
        // zhangsan has no events yet, so the create card shows and the select card stays hidden.
        waitUntil("create card") { add.visible(R.id.card_create) }
        assertFalse(add.visible(R.id.card_select))
        add.click(R.id.rb_white)
        add.type(R.id.et_event_name, "奶奶的葬礼")
        add.click(R.id.btn_event_date)
        pickDate(2026, 2, 9)
        add.click(R.id.btn_create_event)
        waitUntil("form") { add.visible(R.id.layout_step2) }
        assertEquals("2026-03-09", add.findViewById<TextView>(R.id.tv_current_date).text.toString())

        // Rows: the last one stays; a second one numbers both.
        add.click(R.id.btn_add_gift_item)
        // Once there are two rows, the first row's index label becomes visible.
        assertTrue(add.row(0).findViewById<View>(R.id.tv_item_index).visibility == View.VISIBLE)
        add.row(1).findViewById<View>(R.id.btn_remove_item).performClick()
        add.row(0).findViewById<View>(R.id.btn_remove_item).performClick()
        assertEquals("至少保留一个礼物条目", ShadowToast.getTextOfLatestToast())
        assertEquals(1, add.rows().childCount)

        // The form's refusals.
        val row = add.row(0)
        // The changes add up rather than reset. Each step fixes the previous refusal and exposes
        // the next rule, in the order the form checks them: name, negative money, missing
        // quantity, missing unit, empty custom category.
        val refusals = listOf<Pair<() -> Unit, String>>(
            {} to "请输入姓名",
            { add.type(R.id.et_name, "周八"); add.type(R.id.et_money_amount, "-5") } to "礼金金额不能为负数",
            { add.type(R.id.et_money_amount, "200"); row.findViewById<EditText>(R.id.et_gi_name).setText("花圈") } to "礼物1：已填写名称，请补充数量",
            { row.findViewById<EditText>(R.id.et_gi_qty).setText("1") } to "礼物1：已填写名称，请选择单位",
            { row.findViewById<Spinner>(R.id.sp_gi_unit).select("对"); row.findViewById<Spinner>(R.id.sp_gi_category).select("自定义填写") } to "礼物1：请填写自定义类别内容"
        )
        for ((change, message) in refusals) {
            change()
            add.click(R.id.btn_submit)
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }
        // Choosing 自定义填写 as the category shows that row's custom category field.
        assertTrue(row.findViewById<View>(R.id.et_gi_category_custom).visibility == View.VISIBLE)
        row.findViewById<EditText>(R.id.et_gi_category_custom).setText("挽联")
        add.findViewById<Spinner>(R.id.sp_relationship).select("邻居")
        add.click(R.id.btn_submit)
        waitUntil("continue dialog") { ShadowDialog.getLatestDialog()?.isShowing == true && dialogMessage() == "是否继续录入？" }
        val stored = runBlocking { api.getGifts() }.single()
        assertEquals(listOf("周八", "邻居", "花圈1对", "挽联", "奶奶的葬礼", "2026-03-09", 200.0),
            listOf(stored.name, stored.relationship, stored.giftName, stored.giftCategory, stored.eventName, stored.eventDate, stored.moneyAmount))
        pressDialogButton(AlertDialog.BUTTON_POSITIVE)
        waitUntil("recent card") { add.visible(R.id.card_recent) }
        assertEquals("1. 周八（邻居）  礼金:¥200.00  挽联:花圈1对", textsOf(add.findViewById(R.id.layout_recent)).single())
        assertEquals("", add.findViewById<EditText>(R.id.et_name).text.toString())
    }

    @Test
    fun eventListNeedsADateForLegacyAndRefusesUndatedEvents() {
        runBlocking {
            api.login("zhangsan", "zhang1234")
            api.createEvent("满月酒", "2026-05-01", "", "baby", "red")
        }
        // A gift with an event name but no date is what shows up in the spinner as a 【历史】 entry,
        // next to the 【正式】 event created above.
        addGift(api, "name" to "老王", "event_name" to "旧事")
        val add = open()
        val events = add.findViewById<Spinner>(R.id.sp_events)
        waitUntil("events") { events.adapter?.count == 3 }
        events.select("【历史】旧事")
        add.click(R.id.btn_confirm_event)
        assertEquals("请选择历史事件的日期", ShadowToast.getTextOfLatestToast())
        add.click(R.id.btn_legacy_date)
        // (2019, 9, 1) gives "2019-10-01" for the same zero-based month reason.
        pickDate(2019, 9, 1)
        add.click(R.id.btn_confirm_event)
        assertTrue(add.visible(R.id.layout_step2))
        assertEquals("2019-10-01", add.findViewById<TextView>(R.id.tv_current_date).text.toString())

        // Calls onEventsLoaded directly with a null-dated event, since an event created through
        // the API here always has a date.
        add.onEventsLoaded(listOf(EventItem(9, "无日期", null, "red", null)))
        events.select("【正式】无日期")
        add.click(R.id.btn_confirm_event)
        assertEquals("该事件缺少日期，无法使用", ShadowToast.getTextOfLatestToast())
    }

    /**
     * first throws NoSuchElementException when no stored record has that name.
     */
    private fun storedId(name: String) = runBlocking { api.getGifts() }.first { it.name == name }.id

    @Test
    fun editFillsTheFormUpdatesAndDeletes() {
        // After joinFamily the list also holds a family member's record named 王芳, which the end of
        // this test relies on.
        joinFamily(api)
        // Two items joined by 、, one category and two remarks joined by ；, so the form has to
        // split them per row.
        addGift(api, "name" to "孙九", "relationship" to "朋友", "event_name" to "寿宴", "event_date" to "2026-01-02",
            "money_amount" to 200.5, "gift_name" to "茶叶2盒、猪肉3斤", "gift_category" to "礼品", "gift_description" to "好茶；新鲜")
        val edit = open(storedId("孙九"))
        waitUntil("filled form") { edit.visible(R.id.layout_step2) }
        assertEquals("200.5", edit.findViewById<EditText>(R.id.et_money_amount).text.toString())
        assertEquals("朋友", edit.findViewById<Spinner>(R.id.sp_relationship).selectedItem)
        assertEquals(2, edit.rows().childCount)
        val second = edit.row(1)
        assertEquals("猪肉", second.findViewById<EditText>(R.id.et_gi_name).text.toString())
        assertEquals("斤", second.findViewById<Spinner>(R.id.sp_gi_unit).selectedItem)
        assertEquals("新鲜", second.findViewById<EditText>(R.id.et_gi_desc).text.toString())
        assertTrue(edit.visible(R.id.btn_delete))
        edit.type(R.id.et_name, "孙久")
        edit.row(0).findViewById<EditText>(R.id.et_gi_desc).setText("")
        second.findViewById<Spinner>(R.id.sp_gi_category).select("礼物")
        edit.click(R.id.btn_submit)
        waitUntil("closed") { edit.isFinishing }
        assertEquals("贺礼信息更新成功！", ShadowToast.getTextOfLatestToast())
        val updated = runBlocking { api.getGift(storedId("孙久")) }!!
        // The categories join per row ("礼品" + "礼物" = "礼品、礼物"). Clearing row 0's remark keeps its
        // empty slot, so the description becomes "；新鲜" rather than "新鲜".
        assertEquals(listOf("茶叶2盒、猪肉3斤", "礼品、礼物", "；新鲜"), listOf(updated.giftName, updated.giftCategory, updated.giftDescription))

        // Reopened, each row gets back its own category and remark.
        val delete = open(updated.id)
        waitUntil("filled form") { delete.visible(R.id.layout_step2) }
        // Reading back gives row 0 (礼品, "") and row 1 (礼物, 新鲜), so the empty slot keeps the
        // remarks aligned with their rows.
        assertEquals(listOf("礼品", "", "礼物", "新鲜"), (0..1).flatMap { i -> delete.row(i).let {
            listOf(it.findViewById<Spinner>(R.id.sp_gi_category).selectedItem.toString(), it.findViewById<EditText>(R.id.et_gi_desc).text.toString()) } })
        delete.click(R.id.btn_delete)
        pressDialogButton(AlertDialog.BUTTON_POSITIVE)
        waitUntil("closed") { delete.isFinishing }
        assertTrue(runBlocking { api.getGifts() }.none { it.name == "孙久" })

        // 王芳 belongs to another family member, so opening it for editing closes the screen with a
        // view-only toast.
        val refused = open(storedId("王芳"))
        waitUntil("refused") { refused.isFinishing }
        assertEquals("该记录由家庭成员录入，仅可查看", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun parseGiftNameToItemsSplitsWhatTheFormJoins() {
        val add = open()
        // Each piece before 、 splits into name, number (decimals such as 1.5 allowed) and unit. A
        // piece without a number, such as 鲜花, gets an empty quantity and unit. A single category
        // or remark is copied to every item.
        assertEquals(
            listOf(listOf("茶叶", "2", "盒", "礼品", "好茶"), listOf("酒", "1.5", "瓶", "礼品", "好茶"),
                listOf("猪肉", "3", "斤", "礼品", "好茶"), listOf("鲜花", "", "", "礼品", "好茶")),
            add.parseGiftNameToItems("茶叶2盒、酒1.5瓶、猪肉3斤、鲜花", "礼品", "好茶"))
        // When categories or remarks are joined, they are matched by position, and missing or
        // empty slots give "". For example, "礼物、自选、" gives 礼物, 自选, "" and "甲；；乙" gives 甲, "", 乙.
        assertEquals(
            listOf(listOf("酒", "12", "瓶", "礼物", "甲"), listOf("糖", "1", "袋", "自选", ""), listOf("花", "", "", "", "乙")),
            add.parseGiftNameToItems("酒12瓶、糖1袋、花", "礼物、自选、", "甲；；乙"))
        // Pieces that are only whitespace produce no items at all.
        assertTrue(add.parseGiftNameToItems(" 、 ", "礼品", "").isEmpty())
    }

    @Test
    fun giftFromJsonBlankAndNullRules() {
        // With no id or name present, the defaults are 0 and "". A whitespace-only relationship
        // and JSON nulls both become null. A money_amount of 0 stays 0.0, and can_manage false
        // stays false rather than turning into null.
        val gift = Gift.fromJSON(JSONObject().put("relationship", "   ").put("amount", JSONObject.NULL)
            .put("notes", JSONObject.NULL).put("money_amount", 0).put("created_by", JSONObject.NULL).put("can_manage", false))
        assertEquals(0, gift.id)
        assertEquals("", gift.name)
        assertNull(gift.relationship)
        assertNull(gift.notes)
        assertNull(gift.amount)
        assertEquals(0.0, gift.moneyAmount!!, 0.0)
        assertNull(gift.createdBy)
        assertEquals(false, gift.canManage)
        assertNull(Gift.fromJSON(JSONObject().put("can_manage", JSONObject.NULL)).canManage)
    }
}

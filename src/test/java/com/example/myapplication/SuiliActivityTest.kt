/*
 * Exercises SuiliActivity against a TestBackend that each test starts for itself. Records are
 * seeded through ApiService, the activity is built after a login, and its list, totals, filters
 * and add, edit and delete dialogs are driven through its views. Two tests bypass the screen. One
 * points the base URL at a bare HttpServer to check how getSuiliRecords encodes its query and
 * which default option lists it falls back to. The other checks SuiliRecord.fromJSON and
 * returnSummary on their own. Waits keep running the main looper until a condition holds, since
 * loads finish on background coroutines.
 */
package com.example.myapplication

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** SuiliActivity against the stand-in: the list, its filters, add, edit and delete; the rules beneath. */
@RunWith(RobolectricTestRunner::class)
class SuiliActivityTest {
    /**
     * Field initializers run in order, so this server and its base URL property exist before api
     * is built and before any test body runs.
     */
    private val backend = TestBackend()
    private val api = ApiService(RuntimeEnvironment.getApplication())
    /**
     * Seed dates are built from the current year, so the this-year totals cover exactly two
     * records whatever year the test runs in.
     */
    private val year = Calendar.getInstance().get(Calendar.YEAR)

    @After fun stop() = backend.stop()

    /**
     * check throws IllegalStateException unless the reply reports success, so a failed seed stops
     * the test at once; callers log in first.
     */
    private fun seed(vararg fields: Pair<String, String>) =
        check(runBlocking { api.addSuili(JSONObject(fields.toMap())) }.optBoolean("success"))

    private fun open(): SuiliActivity {
        runBlocking { api.login("zhangsan", "zhang1234") }
        return Robolectric.buildActivity(SuiliActivity::class.java).setup().get()
    }

    private fun SuiliActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Host names are read from the adapter's current list in display order, bounded by itemCount,
     * so an adapter not yet set gives an empty list.
     */
    private fun SuiliActivity.hosts() = findViewById<RecyclerView>(R.id.rv_suili).let { rv ->
        (0 until (rv.adapter?.itemCount ?: 0)).map { (rv.adapter as SuiliAdapter).currentList[it].hostName }
    }
    /**
     * Clicks search and idles once. Callers wrap this in waitUntil, so the search is re-sent and
     * re-checked until the reply has been applied.
     */
    private fun SuiliActivity.search(): SuiliActivity {
        findViewById<View>(R.id.btn_search).performClick(); waitUntil { true }; return this
    }

    @Test
    fun listTotalsAndFilters() {
        runBlocking { api.login("zhangsan", "zhang1234") }
        seed("host_name" to "张大伯", "relationship" to "亲戚", "event_name" to "寿宴", "event_date" to "$year-03-01",
            "money_amount" to "500", "is_returned" to "1")
        seed("host_name" to "同事小王", "relationship" to "同事", "event_name" to "婚宴", "event_date" to "$year-06-10",
            "money_amount" to "300", "is_returned" to "0")
        seed("host_name" to "老同学", "relationship" to "同学", "event_name" to "婚宴", "event_date" to "${year - 1}-12-31",
            "money_amount" to "200", "is_returned" to "0")
        val suili = open()
        waitUntil("list") { suili.hosts().size == 3 }
        // There are 3 records worth 500 + 300 + 200 = 1000. This year holds 500 + 300 = 800 in 2
        // records, because the third is dated last year, and one record was seeded with
        // is_returned 1.
        assertEquals(listOf("3", "¥1000.00", "¥800.00", "今年 2 次", "1"), listOf(R.id.tv_total_count, R.id.tv_total_amount,
            R.id.tv_year_amount, R.id.tv_year_count, R.id.tv_returned_count).map { suili.text(it) })
        // The option lists come from the reply: the stand-in's relationships include 家人.
        assertTrue((0 until suili.findViewById<Spinner>(R.id.sp_rel).adapter.count)
            .any { suili.findViewById<Spinner>(R.id.sp_rel).adapter.getItem(it) == "家人" })

        suili.findViewById<EditText>(R.id.et_keyword).setText("小王")
        waitUntil("keyword") { suili.search().hosts() == listOf("同事小王") }
        suili.findViewById<EditText>(R.id.et_keyword).setText("")
        suili.findViewById<Spinner>(R.id.sp_event).select("婚宴")
        // The event filter keeps the two records with the same event, and the expected order puts
        // the one dated last year first.
        waitUntil("event type") { suili.search().hosts() == listOf("老同学", "同事小王") }
        suili.findViewById<Spinner>(R.id.sp_rel).select("同学")
        waitUntil("relationship") { suili.search().hosts() == listOf("老同学") }
        suili.findViewById<Spinner>(R.id.sp_rel).select("全部关系")
        suili.findViewById<Spinner>(R.id.sp_event).select("全部宴席")
        // Months are zero-based, so (0, 1) to (11, 31) spans this whole year and drops last year's
        // record. Adding the unreturned filter leaves one record with a total of 300.
        suili.findViewById<View>(R.id.et_date_from).performClick()
        pickDate(year, 0, 1)
        suili.findViewById<View>(R.id.et_date_to).performClick()
        pickDate(year, 11, 31)
        assertEquals("$year-01-01", suili.text(R.id.et_date_from))
        suili.findViewById<Spinner>(R.id.sp_returned).select("未回礼")
        waitUntil("dates and returned") { suili.search().hosts() == listOf("同事小王") }
        assertEquals("¥300.00", suili.text(R.id.tv_total_amount))

        // Reset empties the date fields, puts the returned spinner back on its first entry and
        // reloads all three records.
        suili.findViewById<View>(R.id.btn_reset).performClick()
        waitUntil("reset") { suili.hosts().size == 3 }
        assertEquals("", suili.text(R.id.et_date_from))
        assertEquals(0, suili.findViewById<Spinner>(R.id.sp_returned).selectedItemPosition)
    }

    private fun dialogView(id: Int): View = ShadowDialog.getLatestDialog().findViewById(id)
    private fun type(id: Int, text: String) = (dialogView(id) as EditText).setText(text)
    private fun save() = pressDialogButton(AlertDialog.BUTTON_POSITIVE)

    @Test
    fun addEditAndDelete() {
        val suili = open()
        // With nothing seeded the empty view appears, and waiting for it also makes sure the first
        // load has finished.
        waitUntil("empty list") { suili.findViewById<View>(R.id.tv_empty).visibility == View.VISIBLE }
        suili.findViewById<View>(R.id.fab_add).performClick()
        waitUntil { true }
        val dialog = ShadowDialog.getLatestDialog()
        // A missing host name is refused before any request is sent.
        save()
        assertEquals("请填写宴席主人姓名", ShadowToast.getTextOfLatestToast())
        type(R.id.et_host_name, "表哥")
        // The return detail section stays hidden until the returned box is checked.
        assertEquals(View.GONE, dialogView(R.id.layout_return_detail).visibility)
        (dialogView(R.id.cb_returned) as CheckBox).isChecked = true
        assertEquals(View.VISIBLE, dialogView(R.id.layout_return_detail).visibility)
        // A quantity of 0 is refused and the dialog stays open, so the same dialog takes the
        // corrected input.
        type(R.id.et_return_quantity, "0")
        save()
        assertEquals("回礼数量必须大于 0", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        type(R.id.et_return_quantity, "2")
        type(R.id.et_return_gift_name, "喜糖")
        (dialogView(R.id.sp_return_unit) as Spinner).select("自定义…")
        // Choosing the custom option reveals a free-text unit field.
        assertEquals(View.VISIBLE, dialogView(R.id.et_return_unit_custom).visibility)
        type(R.id.et_return_unit_custom, "罐")
        (dialogView(R.id.sp_event_name) as Spinner).select("婚宴")
        type(R.id.et_money_amount, "666")
        save()
        waitUntil("saved") { suili.hosts() == listOf("表哥") }
        // The dialog closes only after a save succeeds.
        assertTrue(!dialog.isShowing)
        val record = (suili.findViewById<RecyclerView>(R.id.rv_suili).adapter as SuiliAdapter).currentList[0]
        // The summary joins the quantity 2, the custom unit and the gift name, separated by
        // spaces.
        assertEquals("2 罐 喜糖", record.returnSummary)

        // Edit: the unit outside the presets lands in the custom field.
        suili.findViewById<RecyclerView>(R.id.rv_suili).clickRow(0)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        // Row menu entry 0 opens the edit dialog prefilled from the record.
        waitUntil { true }
        assertEquals("表哥", (dialogView(R.id.et_host_name) as EditText).text.toString())
        // The amount comes back with two decimals, so 666 becomes 666.00.
        assertEquals("666.00", (dialogView(R.id.et_money_amount) as EditText).text.toString())
        assertEquals("罐", (dialogView(R.id.et_return_unit_custom) as EditText).text.toString())
        assertEquals("婚宴", (dialogView(R.id.sp_event_name) as Spinner).selectedItem)
        type(R.id.et_host_name, "表姐")
        save()
        waitUntil("updated") { suili.hosts() == listOf("表姐") }

        // Row menu entry 1 and then the confirming positive button delete the record.
        suili.findViewById<RecyclerView>(R.id.rv_suili).clickRow(0)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        waitUntil { true }
        pressDialogButton(AlertDialog.BUTTON_POSITIVE)
        waitUntil("deleted") { suili.hosts().isEmpty() }
        // With the list empty, the total count drops to 0.
        assertEquals("0", suili.text(R.id.tv_total_count))
    }

    @Test
    fun getSuiliRecordsQueryAndDefaultLists() {
        // A bare server that records the query and answers no option lists.
        var query: String? = null
        // Port 0 lets the system pick a free port, and the handler answers every path with one
        // fixed body.
        val bare = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        bare.createContext("/") { ex ->
            query = ex.requestURI.rawQuery
            // The body holds one record object, one non-object entry and a relationships list with
            // only a blank item, and it has no event types or return units.
            val body = """{"records":[{"id":1,"host_name":"甲"},"skip"],"relationships":[" "]}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        bare.start()
        // This overrides the property set by the TestBackend field, and the @After stop clears it
        // afterwards.
        System.setProperty("giftregistry.base_url", "http://127.0.0.1:${bare.address.port}")
        try {
            val result = runBlocking { api.getSuiliRecords(mapOf("quick_search" to "a b&c", "relationship" to " ", "event_name" to "婚宴")) }
            // The blank relationship is left out of the query. Spaces are encoded as +, & as %26
            // and non-ASCII text as percent-escaped UTF-8.
            assertEquals("quick_search=a+b%26c&event_name=%E5%A9%9A%E5%AE%B4", query)
            // The non-object entry is skipped, and totalCount is 1 even though the reply gives no
            // total.
            assertEquals(listOf("甲"), result.records.map { it.hostName })
            assertEquals(1, result.totalCount)
            // A relationships list holding only a blank entry, and the option lists that are
            // missing, all fall back to the SuiliRecord defaults.
            assertEquals(SuiliRecord.DEFAULT_RELATIONSHIPS, result.relationships)
            assertEquals(SuiliRecord.DEFAULT_EVENT_TYPES, result.eventTypes)
            assertEquals(SuiliRecord.DEFAULT_RETURN_UNITS, result.returnUnits)
        } finally {
            bare.stop(0)
        }
    }

    @Test
    fun suiliRecordFromJsonAndReturnSummary() {
        // Edge inputs: no host name, a blank relationship, JSON nulls, attend_count 0, is_returned
        // given as the string "1", and a whole-number double quantity.
        val record = SuiliRecord.fromJSON(JSONObject().put("id", 3).put("relationship", " ").put("money_amount", JSONObject.NULL)
            .put("notes", JSONObject.NULL).put("attend_count", 0).put("is_returned", "1").put("return_quantity", 3.0).put("return_gift_name", "酒"))
        // A missing host name becomes empty, while blank or null strings become null. An attend
        // count of 0 reads as 1, the string "1" reads as returned, and quantity 3.0 prints as 3
        // followed by the gift name.
        assertEquals("", record.hostName)
        assertNull(record.relationship)
        assertNull(record.notes)
        assertNull(record.moneyAmount)
        assertEquals(1, record.attendCount)
        assertTrue(record.isReturned)
        assertEquals("3 酒", record.returnSummary)
        // A fractional quantity keeps its decimal and is followed by the unit when there is no
        // gift name.
        assertEquals("2.5 箱", record.copy(returnQuantity = 2.5, returnUnit = "箱", returnGiftName = null).returnSummary)
        // With neither a quantity nor a gift name, the summary is empty.
        assertEquals("", record.copy(returnQuantity = null, returnGiftName = null).returnSummary)
    }
}

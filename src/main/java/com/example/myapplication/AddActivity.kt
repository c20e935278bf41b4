/*
 * Records one gift entry against an event: a new entry, or an edit of an existing one when the
 * activity is started with a positive "gift_id" extra. Step one picks an event from the server
 * list or creates one; enterForm then stores that event's name and date, hides step one and shows
 * the form. The form keeps a changing list of gift rows in giftEntries, and submit validates them,
 * joins them into name, category and remark strings and sends a JSON body through ApiService. Edit
 * mode loads the record, splits those strings back into rows with parseGiftNameToItems, and also
 * offers deletion.
 */
package com.example.myapplication

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.button.MaterialButton
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 录入页面
 */
class AddActivity : AppCompatActivity() {

    internal lateinit var api: ApiService
    /**
     * -1 (the extra's default) means new-entry mode; any positive value switches the title, the
     * submit path and the back button to edit behaviour for that record id.
     */
    internal var editId = -1
    /**
     * Set just before the network call in submit and cleared on both the success and the failure
     * path, so repeated taps cannot send the same body twice while a request is running.
     */
    internal var submitting = false

    // ---- 事件相关 ----
    internal var events = emptyList<EventItem>()
    /**
     * Set only by enterForm and checked by validate, which refuses to submit while either this or
     * currentEventDate is empty.
     */
    internal var currentEventName = ""
    internal var currentEventDate = ""
    /**
     * Date picked by the user for a "legacy" event, which carries no date of its own; confirmEvent
     * uses it in place of the event's date.
     */
    private var legacyDate = ""

    // ---- 常量选项 ----
    internal val relationships = listOf("请选择关系", "亲戚", "朋友", "同事", "同学", "邻居", "其他")
    /**
     * Index 0 of this list and of relationships is a prompt, so optSpinner maps position 0 to an
     * empty string and loadGift maps unknown stored values back to 0.
     */
    internal val moneyTypes = listOf("请选择礼金类型", "现金", "红包", "微信", "支付宝", "云闪付", "其他")
    /**
     * Index 0 is an empty string so that spinner position i lines up with units[i]: each unit
     * spinner shows "单位 *" at 0 followed by the non-empty units. The list is shared by all rows
     * and grows when a loaded record uses a unit that isn't in it.
     */
    private val units = mutableListOf("", "个", "对", "双", "只", "头", "箱", "瓶", "盒", "条", "件", "份", "束", "副", "套")
    /**
     * Position 3 selects custom text; addGiftItem, composeGiftFields and validate all test for
     * that index directly.
     */
    private val categories = listOf("请选择类别", "礼物", "礼品", "自定义填写")
    /**
     * Each pair maps the label shown in the theme spinner to the code sent as the event's theme.
     */
    private val redThemes = listOf("结婚" to "wedding", "生日" to "birthday", "纪念日" to "anniversary",
        "满月/百日" to "baby", "升学" to "graduation", "乔迁" to "housewarming", "庆祝" to "festive", "其他" to "other")
    private val whiteThemes = listOf("丧事" to "memorial", "其他" to "other")

    // ---- 礼品条目 ----
    internal data class GiftEntry(val root: View, val etName: EditText, val etQty: EditText,
        val spUnit: Spinner, val etDesc: EditText, val spCategory: Spinner, val etCategoryCustom: EditText)
    /**
     * Holds one entry per row view in layout_gift_items, in display order; every add, remove and
     * reset keeps at least one row.
     */
    internal val giftEntries = mutableListOf<GiftEntry>()

    /**
     * initFormSection runs before loadGift because it adds a blank row that loadGift later clears
     * and replaces with the record's rows.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add)
        api = ApiService(this)
        editId = intent.getIntExtra("gift_id", -1)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = if (editId > 0) "编辑贺礼" else "记一笔"
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        initEventSection()
        initFormSection()

        if (editId > 0) {
            loadGift(editId)
        } else {
            // Only new entries start at event selection; in edit mode the event comes from the
            // loaded record, and loadGift calls enterForm itself.
            loadEvents()
        }
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    // ==================== 事件选择 ====================

    private fun initEventSection() {
        findViewById<TextView>(R.id.btn_go_create).setOnClickListener {
            findViewById<View>(R.id.card_select).visibility = View.GONE
            findViewById<View>(R.id.card_create).visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.btn_go_select).setOnClickListener {
            findViewById<View>(R.id.card_create).visibility = View.GONE
            findViewById<View>(R.id.card_select).visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.btn_legacy_date).setOnClickListener {
            // The picked date is stored in legacyDate and shown on the button; it is used only if
            // the confirmed event is of type "legacy".
            pickDate { legacyDate = it; updateLegacyDateText() }
        }
        findViewById<MaterialButton>(R.id.btn_confirm_event).setOnClickListener { confirmEvent() }
        // Switching between the red and white event types rebuilds the theme spinner, so its
        // positions always match the list that createEvent reads.
        findViewById<RadioGroup>(R.id.rg_event_type).setOnCheckedChangeListener { _, _ -> refreshThemes() }
        refreshThemes()
        findViewById<TextView>(R.id.btn_event_date).setOnClickListener {
            pickDate { findViewById<TextView>(R.id.btn_event_date).text = it }
        }
        // The create-event date starts as today in the same yyyy-MM-dd form that pickDate
        // produces.
        findViewById<TextView>(R.id.btn_event_date).text = today()
        findViewById<MaterialButton>(R.id.btn_create_event).setOnClickListener { createEvent() }
    }

    /**
     * Rebuilds the theme spinner with whiteThemes when the white radio button is checked and
     * redThemes otherwise, showing only the labels.
     */
    private fun refreshThemes() {
        val rb = findViewById<RadioButton>(R.id.rb_white)
        val themes = if (rb.isChecked) whiteThemes else redThemes
        findViewById<Spinner>(R.id.sp_theme).adapter = ArrayAdapter(this,
            android.R.layout.simple_spinner_dropdown_item, themes.map { it.first })
    }

    /**
     * Fetches events on the IO dispatcher and switches to Main before touching views or the events
     * field.
     */
    private fun loadEvents() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val list = api.getEvents()
                withContext(Dispatchers.Main) { onEventsLoaded(list) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { onLoadEventsError(e) }
            }
        }
    }

    private fun confirmEvent() {
        val pos = findViewById<Spinner>(R.id.sp_events).selectedItemPosition
        // Position 0 is the prompt, and -1 means no selection, so both stop here.
        if (pos <= 0) { toast("请先选择事件"); return }
        // A position with no matching event, e.g. when the adapter and events disagree, returns
        // without a message.
        val ev = events.getOrNull(pos - 1) ?: return
        val date: String
        if (ev.type == "legacy") {
            if (legacyDate.isEmpty()) { toast("请选择历史事件的日期"); return }
            date = legacyDate
        } else {
            // A non-legacy event must carry its own date; an empty one can't be used, because
            // validate later needs a non-empty event date.
            if (ev.date.isNullOrEmpty()) { toast("该事件缺少日期，无法使用"); return }
            date = ev.date
        }
        enterForm(ev.name, date)
    }

    private fun updateLegacyDateText() {
        findViewById<TextView>(R.id.btn_legacy_date).text = "历史事件日期：$legacyDate"
    }

    /**
     * Checks the name and date locally, then posts the new event; onCreateEventResult moves to the
     * form with the name and date the user entered once the server accepts it.
     */
    private fun createEvent() {
        val name = findViewById<EditText>(R.id.et_event_name).text.toString().trim()
        val date = findViewById<TextView>(R.id.btn_event_date).text.toString()
        val loc = findViewById<EditText>(R.id.et_event_location).text.toString().trim()
        if (name.isEmpty()) { toast("请输入事件名称"); return }
        if (date.isEmpty()) { toast("请选择事件日期"); return }
        val isWhite = findViewById<RadioButton>(R.id.rb_white).isChecked
        val themes = if (isWhite) whiteThemes else redThemes
        // selectedItemPosition is -1 when nothing is selected, so getOrNull gives null and the
        // theme falls back to "other".
        val theme = themes.getOrNull(findViewById<Spinner>(R.id.sp_theme).selectedItemPosition)?.second ?: "other"
        val type = if (isWhite) "white" else "red"

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val r = api.createEvent(name, date, loc, theme, type)
                withContext(Dispatchers.Main) { onCreateEventResult(r, name, date) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { onCreateEventError(e) }
            }
        }
    }

    // ==================== 录入表单 ====================

    fun enterForm(eventName: String, eventDate: String) {
        currentEventName = eventName
        currentEventDate = eventDate
        findViewById<TextView>(R.id.tv_current_event).text = eventName
        findViewById<TextView>(R.id.tv_current_date).text = eventDate
        findViewById<View>(R.id.layout_step1).visibility = View.GONE
        findViewById<View>(R.id.layout_step2).visibility = View.VISIBLE
        // In edit mode the submit label stays as the layout sets it and no recent-entry list is
        // loaded.
        if (editId <= 0) {
            findViewById<MaterialButton>(R.id.btn_submit).text = "提交录入"
            loadRecentGifts(eventName)
        }
    }

    /**
     * Goes back to step one with an empty form and a fresh event list; the recent-entries card is
     * hidden until a new event is entered.
     */
    private fun goEventSelection() {
        findViewById<View>(R.id.layout_step2).visibility = View.GONE
        findViewById<View>(R.id.layout_step1).visibility = View.VISIBLE
        findViewById<View>(R.id.card_recent).visibility = View.GONE
        resetForm()
        loadEvents()
    }

    private fun initFormSection() {
        findViewById<Spinner>(R.id.sp_relationship).adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, relationships)
        findViewById<Spinner>(R.id.sp_money_type).adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, moneyTypes)

        findViewById<TextView>(R.id.btn_change_event).setOnClickListener {
            // While editing, the event comes with the record, so leaving the form closes the
            // activity rather than offering another event.
            if (editId > 0) finish() else goEventSelection()
        }
        findViewById<TextView>(R.id.btn_add_gift_item).setOnClickListener { addGiftItem() }
        // Ensures the form opens with one blank gift row.
        addGiftItem() // 初始一条
        findViewById<MaterialButton>(R.id.btn_submit).setOnClickListener { submit() }
        findViewById<MaterialButton>(R.id.btn_reset).setOnClickListener { resetForm(); toast("表单已重置") }
        findViewById<MaterialButton>(R.id.btn_delete).setOnClickListener { confirmDelete() }
    }

    /**
     * prefill is (name, quantity, unit). category is matched against the fixed options, and any
     * other non-empty text goes into the custom field. Each call adds one row view, registers it
     * in giftEntries and renumbers all rows.
     */
    fun addGiftItem(prefill: Triple<String,String,String>? = null, category: String = "", desc: String = "") {
        val layoutItems = findViewById<LinearLayout>(R.id.layout_gift_items)
        val view = layoutInflater.inflate(R.layout.item_gift_entry, layoutItems, false)
        val entry = GiftEntry(
            root = view,
            etName = view.findViewById(R.id.et_gi_name),
            etQty = view.findViewById(R.id.et_gi_qty),
            spUnit = view.findViewById(R.id.sp_gi_unit),
            etDesc = view.findViewById(R.id.et_gi_desc),
            spCategory = view.findViewById(R.id.sp_gi_category),
            etCategoryCustom = view.findViewById(R.id.et_gi_category_custom)
        )

        entry.spUnit.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
            listOf("单位 *") + units.filter { it.isNotEmpty() })
        entry.spCategory.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, categories)

        // Shows the custom category field only while position 3 is selected; selecting 1 or 2
        // hides it again.
        entry.spCategory.onItemSelectedListener = SimpleItemSelectedListener {
            if (entry.spCategory.selectedItemPosition == 3) entry.etCategoryCustom.visibility = View.VISIBLE
            else entry.etCategoryCustom.visibility = View.GONE
        }

        // 预填
        if (prefill != null) {
            val (name, qty, unit) = prefill
            entry.etName.setText(name)
            entry.etQty.setText(qty)
            if (unit.isNotEmpty()) {
                // A unit missing from units is appended, e.g. "斤" gets the next index. Because
                // units[0] is "" and the spinner's position 0 is the prompt, indexOf gives the
                // matching spinner position directly.
                val idx = if (units.contains(unit)) units.indexOf(unit) else { units.add(unit); units.indexOf(unit) }
                // The adapter is rebuilt after the possible append so the new unit appears at that
                // index; rows created earlier keep their older adapters.
                entry.spUnit.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
                    listOf("单位 *") + units.filter { it.isNotEmpty() })
                entry.spUnit.setSelection(idx)
            }
        }
        if (category.isNotEmpty()) {
            when (category) {
                "礼物" -> entry.spCategory.setSelection(1)
                "礼品" -> entry.spCategory.setSelection(2)
                else -> { entry.spCategory.setSelection(3); entry.etCategoryCustom.setText(category) }
            }
        }
        if (desc.isNotEmpty()) entry.etDesc.setText(desc)

        view.findViewById<TextView>(R.id.btn_remove_item).setOnClickListener {
            // The last remaining row can't be removed, which keeps giftEntries non-empty.
            if (giftEntries.size <= 1) { toast("至少保留一个礼物条目"); return@setOnClickListener }
            giftEntries.remove(entry); layoutItems.removeView(view); updateEntryIndexes()
        }

        giftEntries.add(entry)
        layoutItems.addView(view)
        updateEntryIndexes()
    }

    /**
     * Labels every row "礼物 n" by its current position, but shows the labels only when there are
     * two or more rows.
     */
    private fun updateEntryIndexes() {
        val show = giftEntries.size > 1
        giftEntries.forEachIndexed { i, e ->
            e.root.findViewById<TextView>(R.id.tv_item_index).text = "礼物 ${i + 1}"
            e.root.findViewById<TextView>(R.id.tv_item_index).visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    /**
     * Returns (categories, names, remarks). Rows with an empty name are skipped entirely. Example:
     * 茶叶 / 2 / 盒 / 礼品 and 酒 / 1 / 瓶 / 礼品 with remark 好酒 give ("礼品", "茶叶2盒、酒1瓶", "；好酒").
     */
    private fun composeGiftFields(): Triple<String, String, String> {
        val names = mutableListOf<String>(); val cats = mutableListOf<String>(); val remarks = mutableListOf<String>()
        for (e in giftEntries) {
            val n = e.etName.text.toString().trim()
            if (n.isEmpty()) continue
            val q = e.etQty.text.toString().trim()
            val uIdx = e.spUnit.selectedItemPosition
            // Spinner position equals the index in units thanks to the empty first element, so
            // position 0 (the prompt) yields no unit.
            val unit = if (uIdx <= 0) "" else units.getOrNull(uIdx) ?: ""
            var itemStr = n
            if (q.isNotEmpty()) {
                // Name, quantity and unit are joined with no separator, the form that the patterns
                // in parseGiftNameToItems split back apart.
                itemStr += q + unit
            }

            names.add(itemStr)
            var cat = ""
            when (e.spCategory.selectedItemPosition) {
                1 -> cat = "礼物"; 2 -> cat = "礼品"; 3 -> cat = e.etCategoryCustom.text.toString().trim()
            }
            cats.add(cat)
            remarks.add(e.etDesc.text.toString().trim())
        }
        // One entry per named row, empty ones included, so the reverse parse matches them by
        // position; a value that every row shares is kept once, which the parse gives to all rows.
        fun List<String>.packed(sep: String) = if (distinct().size == 1) first() else joinToString(sep)
        return Triple(cats.packed("、"), names.joinToString("、"), remarks.packed("；"))
    }

    // ==================== 校验 & 提交 ====================

    private fun validate(): Boolean {
        if (findViewById<EditText>(R.id.et_name).text.toString().trim().isEmpty()) { toast("请输入姓名"); return false }
        val amt = findViewById<EditText>(R.id.et_money_amount).text.toString()
        if (amt.isNotEmpty()) { val a = amt.toDoubleOrNull(); if (a == null || a < 0) { toast("礼金金额不能为负数"); return false } }
        var idx = 0
        // idx counts every row, including blank ones, so messages refer to the row number the user
        // sees.
        for (e in giftEntries) {
            idx++
            if (e.etName.text.toString().trim().isNotEmpty()) {
                if (e.etQty.text.toString().trim().isEmpty()) { toast("礼物${idx}：已填写名称，请补充数量"); return false }
                if (e.spUnit.selectedItemPosition <= 0) { toast("礼物${idx}：已填写名称，请选择单位"); return false }
                if (e.spCategory.selectedItemPosition == 3 && e.etCategoryCustom.text.toString().trim().isEmpty()) {
                    toast("礼物${idx}：请填写自定义类别内容"); return false
                }
            }
        }
        if (currentEventName.isEmpty() || currentEventDate.isEmpty()) { toast("请先选择或创建事件"); return false }
        return true
    }

    private fun submit() {
        // Ignores taps while a request is in flight; validate runs before any state changes.
        if (submitting) return
        if (!validate()) return

        val (catStr, nameStr, descStr) = composeGiftFields()
        val moneyAmount = findViewById<EditText>(R.id.et_money_amount).text.toString()
        // Sums the quantities of named rows, e.g. 2 and 1.5 give 3.5. A total of 0, including
        // all-unparsable quantities, is sent as JSON null.
        var totalQty = 0.0
        for (e in giftEntries) {
            if (e.etName.text.toString().trim().isNotEmpty()) {
                totalQty += e.etQty.text.toString().trim().toDoubleOrNull() ?: 0.0
            }
        }

        val body = JSONObject().apply {
            put("name", findViewById<EditText>(R.id.et_name).text.toString().trim())
            put("relationship", optSpinner(findViewById(R.id.sp_relationship), relationships))
            // Always sent empty; gift content travels in gift_name, gift_category and
            // gift_description.
            put("gift_type", "")
            put("gift_description", descStr)
            put("amount", if (totalQty > 0) totalQty else JSONObject.NULL)
            put("money_type", optSpinner(findViewById(R.id.sp_money_type), moneyTypes))
            put("money_amount", if (moneyAmount.isNotEmpty()) moneyAmount.toDouble() else JSONObject.NULL)
            put("gift_category", catStr)
            put("gift_name", nameStr)
            put("event_name", currentEventName)
            put("event_date", currentEventDate)
            put("phone", findViewById<EditText>(R.id.et_phone).text.toString().trim())
            put("address", findViewById<EditText>(R.id.et_address).text.toString().trim())
            put("notes", findViewById<EditText>(R.id.et_notes).text.toString().trim())
        }

        submitting = true
        findViewById<MaterialButton>(R.id.btn_submit).isEnabled = false

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Edit mode updates the loaded id; otherwise a new record is added. Either result
                // is read as a JSON object with "success" and "message".
                val result = if (editId > 0) api.updateGift(editId, body) else api.addGift(body)
                withContext(Dispatchers.Main) { AddActivitySubmitSuccess(this@AddActivity, result).run() }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { AddActivitySubmitError(this@AddActivity, e).run() }
            }
        }
    }

    /**
     * Non-cancelable, so the user must choose: continue clears the form and reloads the recent
     * entries for the current event, and back closes the activity.
     */
    fun askContinue() {
        AlertDialog.Builder(this)
            .setTitle("录入成功").setMessage("是否继续录入？")
            .setPositiveButton("继续录入") { _, _ -> resetForm(); loadRecentGifts(currentEventName) }
            .setNegativeButton("返回") { _, _ -> finish() }
            .setCancelable(false).show()
    }

    // ==================== 重置 ====================

    private fun resetForm() {
        // Clears the person and money fields but keeps the current event, so several gifts can be
        // entered for one event in a row.
        findViewById<EditText>(R.id.et_name).text.clear()
        findViewById<Spinner>(R.id.sp_relationship).setSelection(0)
        findViewById<EditText>(R.id.et_phone).text.clear()
        findViewById<EditText>(R.id.et_address).text.clear()
        findViewById<Spinner>(R.id.sp_money_type).setSelection(0)
        findViewById<EditText>(R.id.et_money_amount).text.clear()
        findViewById<EditText>(R.id.et_notes).text.clear()
        // Row views and giftEntries are cleared together, then one blank row is added, so the list
        // and the layout stay in step.
        findViewById<LinearLayout>(R.id.layout_gift_items).removeAllViews()
        giftEntries.clear()
        addGiftItem()
    }

    // ==================== 编辑模式 ====================

    private fun loadGift(id: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val gift = api.getGift(id)
                withContext(Dispatchers.Main) { showGift(gift) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { onLoadGiftError(e) }
            }
        }
    }

    /**
     * Reverses composeGiftFields: names split on "、", categories on "、" and remarks on "；", with
     * blank parts dropped. The i-th name takes the i-th category and remark; if only one of either
     * exists, it is given to every name.
     */
    fun parseGiftNameToItems(giftName: String, giftCategory: String, giftDescription: String): List<List<String>> {
        val parts = giftName.split("、").map{it.trim()}.filter{it.isNotEmpty()}
        if (parts.isEmpty()) return emptyList()
        val catParts = giftCategory.split("、").map{it.trim()}
        val descParts = giftDescription.split("；").map{it.trim()}

        val unitRegex = units.filter{it.isNotEmpty()}.map{Regex.escape(it)}
        // Tries the known units first. "茶叶2盒" gives name 茶叶, quantity 2, unit 盒. The lazy name
        // group lets the digit group take the whole number, so "酒12瓶" gives 12 rather than 2.
        val unitPattern = Regex("^(.+?)(\\d+(?:\\.\\d+)?)(${unitRegex.joinToString("|")})$")
        // Fallback for units outside the list: one to three trailing characters that are not
        // digits or spaces, e.g. "猪肉3斤" gives unit 斤, which addGiftItem then appends to units.
        val noUnitPattern = Regex("^(.+?)(\\d+(?:\\.\\d+)?)([^\\d\\s]{1,3})$")

        val result = mutableListOf<List<String>>()
        for ((idx, part) in parts.withIndex()) {
            var name = part; var qty = ""; var unit = ""
            val m1 = unitPattern.find(part)
            val m2 = if (m1 == null) noUnitPattern.find(part) else null
            // A part that neither pattern matches, such as "鲜花", stays whole as the name with an
            // empty quantity and unit.
            if (m1 != null) { name = m1.groupValues[1].trim(); qty = m1.groupValues[2]; unit = m1.groupValues[3] }
            else if (m2 != null) { name = m2.groupValues[1].trim(); qty = m2.groupValues[2]; unit = m2.groupValues[3] }

            // Example: names a、b、c with the single remark x give x to all three; with remarks x；y,
            // c gets nothing.
            val desc = if (descParts.size > idx) descParts[idx] else if (descParts.size == 1) descParts[0] else ""
            val cat = if (catParts.size > idx) catParts[idx] else if (catParts.size == 1) catParts[0] else ""
            result.add(listOf(name, qty, unit, cat, desc))
        }
        return result
    }

    // ==================== 删除 ====================

    private fun confirmDelete() {
        // Deletion runs only after the user confirms in this dialog.
        AlertDialog.Builder(this)
            .setTitle("删除确认").setMessage("确定删除这条贺礼记录吗？删除后将移入回收站，可在网页版回收站中恢复。")
            .setPositiveButton("删除") { _, _ -> doDelete() }
            .setNegativeButton("取消", null).show()
    }

    private fun doDelete() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Deletes by editId; on success the activity closes, otherwise the server's
                // message or a default is shown.
                val r = api.deleteGift(editId)
                withContext(Dispatchers.Main) { onDeleteResult(r) }
            } catch (e: Exception) { withContext(Dispatchers.Main) { onDeleteError(e) } }
        }
    }

    // ==================== 最近录入记录 ====================

    private fun loadRecentGifts(eventName: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val list = api.getRecentGifts(eventName)
                withContext(Dispatchers.Main) { AddActivityRecentGifts(this@AddActivity, list).run() }
            } catch (_: Exception) {}
        }
    }

    // ==================== 工具方法 ====================

    private fun optSpinner(sp: Spinner, options: List<String>): String {
        val pos = sp.selectedItemPosition
        return if (pos > 0) options.getOrNull(pos) ?: "" else ""
    }

    /**
     * Opens on today's date. Calendar months count from 0, so the month is shifted by one before
     * formatting, e.g. month index 0 is written as 01 in yyyy-MM-dd.
     */
    private fun pickDate(onPicked: (String) -> Unit) {
        val c = Calendar.getInstance()
        DatePickerDialog(this, { _, y, m, d ->
            onPicked("%04d-%02d-%02d".format(y, m + 1, d))
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun today(): String {
        val c = Calendar.getInstance()
        return "%04d-%02d-%02d".format(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
    }

    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /**
     * AuthException signs the user out: it clears the stored auth, opens the login screen and
     * closes this activity. Any other error is shown as a toast with its message.
     */
    fun showError(e: Exception) {
        if (e is AuthException) {
            toast("登录已失效，请重新登录")
            api.clearAuth()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        } else toast("操作失败：${e.message}")
    }
}

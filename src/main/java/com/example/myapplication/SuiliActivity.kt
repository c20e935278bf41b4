/*
 * Shows a filterable list of Suili records fetched through ApiService, with summary totals, and
 * lets the user add, edit or delete a record through dialogs. Every load reads the filter widgets
 * into a map and fetches on the IO dispatcher. Back on the main thread it replaces the four option
 * lists with the ones the result carries, rebuilds the filter spinners and renders the list and
 * totals. Add, edit and delete each send one request and, on success, call loadRecords again so
 * the screen matches the server. Every spinner keeps a placeholder at position 0, so list index i
 * always sits at spinner position i + 1.
 */
package com.example.myapplication

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SuiliActivity : AppCompatActivity() {

    /**
     * Created in onCreate before any load; every network call in this class goes through it.
     */
    private lateinit var api: ApiService
    private lateinit var adapter: SuiliAdapter
    /**
     * Keeps fetches from overlapping: loadRecords sets it before launching and clears it on the
     * main thread in its finally block, so a search tap or pull while a fetch is running is
     * ignored.
     */
    private var loading = false

    /**
     * These four start from the SuiliRecord defaults so spinners and the form have options before
     * the first load. Each successful load overwrites all four with the lists in the result.
     */
    private var relationships: List<String> = SuiliRecord.DEFAULT_RELATIONSHIPS
    private var eventTypes: List<String> = SuiliRecord.DEFAULT_EVENT_TYPES
    private var giftCategories: List<String> = SuiliRecord.DEFAULT_GIFT_CATEGORIES
    private var returnUnits: List<String> = SuiliRecord.DEFAULT_RETURN_UNITS

    /**
     * Order matters: buildFilters maps position 1 to is_returned "1" and position 2 to "0", and
     * position 0 adds no filter.
     */
    private val returnedOptions = listOf("全部回礼状态", "已回礼", "未回礼")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_suili)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "我的随礼"

        api = ApiService(this)
        // Tapping a row opens the edit/delete menu for that row's record.
        adapter = SuiliAdapter { record -> showActions(record) }
        findViewById<RecyclerView>(R.id.rv_suili).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }

        // Pull-to-refresh reuses loadRecords, so the loading flag also drops a pull made while a
        // fetch is still running.
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
            .setOnRefreshListener { loadRecords() }

        // The filter spinners get their adapters here, before the loadRecords call at the end of
        // onCreate reads their positions.
        setupSpinners()
        val etFrom = findViewById<EditText>(R.id.et_date_from)
        val etTo = findViewById<EditText>(R.id.et_date_to)
        etFrom.setOnClickListener { pickDate(etFrom) }
        etTo.setOnClickListener { pickDate(etTo) }

        findViewById<View>(R.id.btn_search).setOnClickListener { loadRecords() }
        // Reset puts every filter back to empty text or position 0 and reloads, so the next
        // request carries no filters.
        findViewById<View>(R.id.btn_reset).setOnClickListener {
            findViewById<EditText>(R.id.et_keyword).setText("")
            etFrom.setText("")
            etTo.setText("")
            findViewById<Spinner>(R.id.sp_rel).setSelection(0)
            findViewById<Spinner>(R.id.sp_event).setSelection(0)
            findViewById<Spinner>(R.id.sp_returned).setSelection(0)
            loadRecords()
        }

        // Passing null opens the form in add mode; showForm and submit both branch on the record
        // being null.
        findViewById<FloatingActionButton>(R.id.fab_add)
            .setOnClickListener { showForm(null) }

        loadRecords()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow closes this screen.
        if (item.itemId == android.R.id.home) { finish(); return true }
        return super.onOptionsItemSelected(item)
    }

    private fun setupSpinners() {
        // Each filter spinner prepends an "all" entry, so position 0 adds no filter and position p
        // selects list item p - 1.
        findViewById<Spinner>(R.id.sp_rel).adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item, listOf("全部关系") + relationships)
        findViewById<Spinner>(R.id.sp_event).adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item, listOf("全部宴席") + eventTypes)
        findViewById<Spinner>(R.id.sp_returned).adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item, returnedOptions)
    }

    /**
     * Called after each load replaces the lists. It rebuilds only the relationship and event
     * spinners, because the returned-state options never change.
     */
    private fun refreshSpinners() {
        refreshSpinner(R.id.sp_rel, listOf("全部关系") + relationships)
        refreshSpinner(R.id.sp_event, listOf("全部宴席") + eventTypes)
    }

    private fun refreshSpinner(id: Int, options: List<String>) {
        val sp = findViewById<Spinner>(id)
        // The current choice is matched by its label, not its position. A choice that moved in the
        // new list stays selected at its new place. A choice that is gone falls back to position
        // 0, which drops that filter.
        val current = sp.selectedItem?.toString()
        sp.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, options)
        val idx = current?.let { options.indexOf(it) } ?: -1
        sp.setSelection(if (idx < 0) 0 else idx)
    }

    private fun pickDate(target: EditText) {
        val c = Calendar.getInstance()
        // DatePickerDialog gives a zero-based month, hence m + 1. Month index 0 and day 5 become
        // "01" and "05", zero-padded into yyyy-MM-dd. The picker opens on today.
        DatePickerDialog(this, { _, y, m, d ->
            target.setText(String.format("%04d-%02d-%02d", y, m + 1, d))
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
    }

    // ----- 筛选 + 加载 -----

    private fun buildFilters(): Map<String, String> {
        // A key is added only when its input is set, so an empty map asks for unfiltered records.
        // The keys are the parameter names passed to getSuiliRecords.
        val f = mutableMapOf<String, String>()
        val kw = findViewById<EditText>(R.id.et_keyword).text.toString().trim()
        if (kw.isNotEmpty()) f["quick_search"] = kw
        val relIdx = findViewById<Spinner>(R.id.sp_rel).selectedItemPosition
        // getOrElse covers a position past the end of the list; in that case the key is still
        // sent, with an empty value.
        if (relIdx > 0) f["relationship"] = relationships.getOrElse(relIdx - 1) { "" }
        val evIdx = findViewById<Spinner>(R.id.sp_event).selectedItemPosition
        if (evIdx > 0) f["event_name"] = eventTypes.getOrElse(evIdx - 1) { "" }
        val dFrom = findViewById<EditText>(R.id.et_date_from).text.toString().trim()
        if (dFrom.isNotEmpty()) f["date_from"] = dFrom
        val dTo = findViewById<EditText>(R.id.et_date_to).text.toString().trim()
        if (dTo.isNotEmpty()) f["date_to"] = dTo
        val retIdx = findViewById<Spinner>(R.id.sp_returned).selectedItemPosition
        // Position 0 leaves is_returned out; the other two positions send the string flags the
        // server's is_returned field takes.
        when (retIdx) {
            1 -> f["is_returned"] = "1"
            2 -> f["is_returned"] = "0"
        }
        return f
    }

    private fun loadRecords() {
        if (loading) return
        loading = true
        val refresh = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        refresh.isRefreshing = true
        val filters = buildFilters()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val result = api.getSuiliRecords(filters)
                // The lists are replaced before refreshSpinners so the spinners rebuild from the
                // new values. All view work happens here on the main thread.
                withContext(Dispatchers.Main) {
                    relationships = result.relationships
                    eventTypes = result.eventTypes
                    giftCategories = result.giftCategories
                    returnUnits = result.returnUnits
                    refreshSpinners()
                    render(result)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { handleError(e) }
            } finally {
                withContext(Dispatchers.Main) {
                    refresh.isRefreshing = false
                    loading = false
                }
            }
        }
    }

    /**
     * Amounts are shown with two decimals, so 1234.5 shows as ¥1234.50. The empty-state view is
     * visible only when the record list is empty.
     */
    private fun render(result: SuiliListResult) {
        adapter.submitList(result.records)
        findViewById<TextView>(R.id.tv_total_count).text = result.totalCount.toString()
        findViewById<TextView>(R.id.tv_total_amount).text = "¥%.2f".format(result.totalAmount)
        findViewById<TextView>(R.id.tv_year_amount).text = "¥%.2f".format(result.yearAmount)
        findViewById<TextView>(R.id.tv_year_count).text = "今年 ${result.yearCount} 次"
        findViewById<TextView>(R.id.tv_returned_count).text = result.returnedCount.toString()
        findViewById<TextView>(R.id.tv_empty).visibility =
            if (result.records.isEmpty()) View.VISIBLE else View.GONE
    }

    // ----- 行操作：编辑 / 删除 -----

    private fun showActions(record: SuiliRecord) {
        // The item order fixes the index mapping used below: 0 edits the record, 1 asks to delete
        // it.
        AlertDialog.Builder(this)
            .setTitle(record.hostName)
            .setItems(arrayOf("编辑", "删除")) { _, which ->
                when (which) {
                    0 -> showForm(record)
                    1 -> confirmDelete(record)
                }
            }.show()
    }

    /**
     * The negative button has no listener, so it only dismisses the dialog; doDelete runs only
     * after the positive button.
     */
    private fun confirmDelete(record: SuiliRecord) {
        AlertDialog.Builder(this)
            .setTitle("删除随礼记录")
            .setMessage("确定删除「${record.hostName}」这笔随礼记录吗？删除后进入回收站，可在网页版回收站恢复。")
            .setPositiveButton("删除") { _, _ -> doDelete(record) }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * The result is judged by the response's "success" field. On failure the server's "message" is
     * shown, or the fallback text when it is absent. The list reloads only after a success.
     */
    private fun doDelete(record: SuiliRecord) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val res = api.deleteSuili(record.id)
                withContext(Dispatchers.Main) {
                    if (res.optBoolean("success")) {
                        Toast.makeText(this@SuiliActivity, "已删除", Toast.LENGTH_SHORT).show()
                        loadRecords()
                    } else {
                        Toast.makeText(this@SuiliActivity, res.optString("message", "删除失败"), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { handleError(e) }
            }
        }
    }

    // ----- 新增 / 编辑表单 -----

    private fun showForm(record: SuiliRecord?) {
        // One dialog serves both modes: a null record means add, otherwise the fields are filled
        // from the record and the save updates it by id.
        val view = layoutInflater.inflate(R.layout.dialog_suili, null)
        val etName = view.findViewById<EditText>(R.id.et_host_name)
        val spRel = view.findViewById<Spinner>(R.id.sp_relationship)
        val spEvent = view.findViewById<Spinner>(R.id.sp_event_name)
        val spCategory = view.findViewById<Spinner>(R.id.sp_gift_category)
        val etDate = view.findViewById<EditText>(R.id.et_event_date)
        val etAmount = view.findViewById<EditText>(R.id.et_money_amount)
        val etGift = view.findViewById<EditText>(R.id.et_gift_name)
        val etPlace = view.findViewById<EditText>(R.id.et_banquet_place)
        val etAttend = view.findViewById<EditText>(R.id.et_attend_count)
        val etPhone = view.findViewById<EditText>(R.id.et_phone)
        val etAddress = view.findViewById<EditText>(R.id.et_address)
        val etNotes = view.findViewById<EditText>(R.id.et_notes)
        val cbReturned = view.findViewById<CheckBox>(R.id.cb_returned)
        val returnDetail = view.findViewById<View>(R.id.layout_return_detail)
        val etReturnGift = view.findViewById<EditText>(R.id.et_return_gift_name)
        val etReturnQty = view.findViewById<EditText>(R.id.et_return_quantity)
        val spReturnUnit = view.findViewById<Spinner>(R.id.sp_return_unit)
        val etReturnCustom = view.findViewById<EditText>(R.id.et_return_unit_custom)

        // Same placeholder scheme as the filters: position 0 means nothing chosen, and optionAt
        // turns it into an empty string.
        spRel.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listOf("未选择") + relationships)
        spEvent.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listOf("未选择") + eventTypes)
        spCategory.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listOf("未选择") + giftCategories)

        // 回礼单位：预置 + 自定义
        val unitOptions = listOf("未选择") + returnUnits + "自定义…"
        spReturnUnit.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, unitOptions)
        // Picking the last entry shows the free-text unit field. currentReturnUnit relies on that
        // visibility to decide whether the typed text counts.
        spReturnUnit.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>, v: View?, pos: Int, id: Long) {
                etReturnCustom.visibility =
                    if (pos == unitOptions.size - 1) View.VISIBLE else View.GONE
            }
            override fun onNothingSelected(p: AdapterView<*>) {}
        }

        cbReturned.setOnCheckedChangeListener { _, _ ->
            returnDetail.visibility = if (cbReturned.isChecked) View.VISIBLE else View.GONE
        }
        returnDetail.visibility = if (cbReturned.isChecked) View.VISIBLE else View.GONE

        etDate.setOnClickListener {
            val c = Calendar.getInstance()
            DatePickerDialog(this, { _, y, m, d ->
                etDate.setText(String.format("%04d-%02d-%02d", y, m + 1, d))
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
        }

        // 编辑时填充
        if (record != null) {
            etName.setText(record.hostName)
            etDate.setText(record.eventDate ?: "")
            etAmount.setText(record.moneyAmount?.let { "%.2f".format(it) } ?: "")
            etGift.setText(record.giftName ?: "")
            etPlace.setText(record.banquetPlace ?: "")
            etAttend.setText(record.attendCount.toString())
            etPhone.setText(record.phone ?: "")
            etAddress.setText(record.address ?: "")
            etNotes.setText(record.notes ?: "")
            cbReturned.isChecked = record.isReturned
            etReturnGift.setText(record.returnGiftName ?: "")
            record.returnQuantity?.let {
                // Whole quantities are shown without a decimal part, so 2.0 shows as "2" while 2.5
                // stays "2.5".
                etReturnQty.setText(if (it == it.toLong().toDouble()) it.toLong().toString() else it.toString())
            }
            // 回礼单位：预置中找不到则落到自定义
            val unit = record.returnUnit
            // A null unit is searched as "", and a unit that is not in the presets gives -1.
            val idx = returnUnits.indexOf(unit ?: "")
            // A non-blank unit outside the presets selects the custom entry and puts its text in
            // the custom field. Otherwise idx + 1 picks the matching preset, and a null or blank
            // unit (idx -1) lands on the placeholder at 0.
            if (!unit.isNullOrBlank() && idx < 0) {
                spReturnUnit.setSelection(unitOptions.size - 1)
                // The field is shown directly here rather than left to the selection listener.
                etReturnCustom.visibility = View.VISIBLE
                etReturnCustom.setText(unit)
            } else {
                spReturnUnit.setSelection(idx + 1)
            }
            // Applied again after isChecked was set from the record, so the return details match
            // the stored state.
            returnDetail.visibility = if (cbReturned.isChecked) View.VISIBLE else View.GONE
            selectOption(spRel, relationships, record.relationship)
            selectOption(spEvent, eventTypes, record.eventName)
            selectOption(spCategory, giftCategories, record.giftCategory)
        }

        // The positive button gets a null listener and is rewired in the show listener. This way a
        // click that fails validation leaves the dialog open instead of closing it automatically.
        val dialog = AlertDialog.Builder(this)
            .setTitle(if (record == null) "记一笔随礼" else "编辑随礼记录")
            .setView(view)
            .setPositiveButton("保存", null)
            .setNegativeButton("取消", null)
            .create()

        // getButton only returns the button once the dialog is showing, which is why the wiring
        // happens inside OnShowListener.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val name = etName.text.toString().trim()
                if (name.isEmpty()) {
                    Toast.makeText(this, "请填写宴席主人姓名", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                val qty = etReturnQty.text.toString().trim()
                // An empty quantity is allowed. Text that does not parse counts as 0, so "abc",
                // "0" and "-1" are all rejected, while "0.5" passes.
                if (qty.isNotEmpty() && (qty.toDoubleOrNull() ?: 0.0) <= 0) {
                    Toast.makeText(this, "回礼数量必须大于 0", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                // Every value is sent as a trimmed string, and blank fields go out as empty
                // strings rather than being left out.
                val body = JSONObject().apply {
                    put("host_name", name)
                    put("relationship", optionAt(spRel, relationships))
                    put("event_name", optionAt(spEvent, eventTypes))
                    put("event_date", etDate.text.toString().trim())
                    put("money_amount", etAmount.text.toString().trim())
                    put("gift_category", optionAt(spCategory, giftCategories))
                    put("gift_name", etGift.text.toString().trim())
                    put("banquet_place", etPlace.text.toString().trim())
                    // A blank attend count is sent as "1".
                    put("attend_count",
                        etAttend.text.toString().trim().ifBlank { "1" })
                    put("phone", etPhone.text.toString().trim())
                    put("address", etAddress.text.toString().trim())
                    put("notes", etNotes.text.toString().trim())
                    put("is_returned", if (cbReturned.isChecked) "1" else "0")
                    put("return_gift_name", etReturnGift.text.toString().trim())
                    put("return_quantity", qty)
                    put("return_unit", currentReturnUnit(etReturnCustom, spReturnUnit))
                }
                // dismiss is passed as a callback that submit runs only after a success, so a
                // failed save keeps the form and what the user typed.
                submit(record, body) { dialog.dismiss() }
            }
        }
        dialog.show()
    }

    /**
     * Typed text is used only when the custom field is visible and not empty; otherwise the
     * spinner position decides.
     */
    private fun currentReturnUnit(etCustom: EditText, sp: Spinner): String {
        val custom = etCustom.text.toString().trim()
        if (etCustom.visibility == View.VISIBLE && custom.isNotEmpty()) return custom
        val idx = sp.selectedItemPosition
        // 下拉首项为"未选择"占位，位置需减一对应预置单位
        return if (idx > 0 && idx <= returnUnits.size) returnUnits[idx - 1] else ""
    }

    /** 把既有值在 options 中定位到下拉框（含"未选择"占位） */
    private fun selectOption(sp: Spinner, options: List<String>, value: String?) {
        // A null value, or one missing from options, selects the placeholder at 0; saving without
        // a change then sends "" for that field.
        val idx = value?.let { options.indexOf(it) } ?: -1
        sp.setSelection(if (idx >= 0) idx + 1 else 0)
    }

    /**
     * The inverse of selectOption: position p returns options[p - 1], and the placeholder or an
     * out-of-range position returns "".
     */
    private fun optionAt(sp: Spinner, options: List<String>): String {
        val idx = sp.selectedItemPosition
        return if (idx > 0 && idx - 1 < options.size) options[idx - 1] else ""
    }

    /**
     * A null record posts a new entry, otherwise it updates by the record's id. On success it
     * shows a toast, runs onDone and reloads the list. On failure it shows the server's message.
     */
    private fun submit(record: SuiliRecord?, body: JSONObject, onDone: () -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val res = if (record == null) api.addSuili(body)
                          else api.updateSuili(record.id, body)
                withContext(Dispatchers.Main) {
                    if (res.optBoolean("success")) {
                        Toast.makeText(this@SuiliActivity,
                            if (record == null) "已记录" else "已更新", Toast.LENGTH_SHORT).show()
                        onDone()
                        loadRecords()
                    } else {
                        Toast.makeText(this@SuiliActivity,
                            res.optString("message", "保存失败"), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { handleError(e) }
            }
        }
    }

    private fun handleError(e: Exception) {
        // An auth failure clears stored auth and opens LoginActivity. NEW_TASK with CLEAR_TASK
        // removes the existing activity stack, and finish closes this screen.
        if (e is AuthException) {
            Toast.makeText(this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show()
            api.clearAuth()
            startActivity(
                Intent(this, LoginActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            finish()
        } else {
            // Any other error only shows its message; the screen and its data stay as they were.
            Toast.makeText(this, "操作失败：${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}

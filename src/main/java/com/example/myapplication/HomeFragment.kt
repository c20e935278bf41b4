/*
 * Shows gift records fetched through ApiService as a filterable list with summary totals.
 * onViewCreated sets up the adapter, swipe refresh, keyword box and type spinner, then calls
 * loadData. loadData fetches off the main thread, then on Main stores allGifts, rebuilds the event
 * spinner, fills the summary cards and calls applyFilter. applyFilter recomputes the visible list
 * from allGifts on every call, so filters never stack between calls. AuthException goes to
 * MainActivity; any other failure shows a toast.
 */
package com.example.myapplication

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeFragment : Fragment() {

    /**
     * Assigned in onViewCreated before the adapter and loadData use it, so nothing may call them
     * earlier.
     */
    private lateinit var api: ApiService
    private lateinit var adapter: GiftsAdapter
    /**
     * Full result of the last successful load; every filtered view is derived from this list.
     */
    private var allGifts: List<Gift> = emptyList()
    /**
     * Entry i matches event spinner position i + 1, because position 0 is the all-events entry.
     */
    private var eventNames: List<String> = emptyList()

    /**
     * Positions match sp_type, and applyFilter compares the selected label against these literal
     * strings, so renaming one means changing its when branch too.
     */
    private val typeOptions = listOf("全部类型", "礼金", "礼品")
    /**
     * Kept as typed; it is trimmed and lowercased only inside applyFilter.
     */
    private var keyword = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        api = ApiService(requireContext())

        adapter = GiftsAdapter(
            onItemClick = { showDetail(it) },
            canEdit = { api.canEditGift(it) }
        )
        view.findViewById<RecyclerView>(R.id.rv_results).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@HomeFragment.adapter
        }

        view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
            .setOnRefreshListener { loadData() }

        // 关键字搜索
        view.findViewById<EditText>(R.id.et_keyword).addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                keyword = s?.toString() ?: ""
                // Each edit refilters at once, and btn_clear reaches this path through
                // setText("").
                applyFilter()
            }
        })
        view.findViewById<TextView>(R.id.btn_clear).setOnClickListener {
            view.findViewById<EditText>(R.id.et_keyword).setText("")
        }

        // 类型筛选
        view.findViewById<Spinner>(R.id.sp_type).apply {
            adapter = ArrayAdapter(requireContext(),
                android.R.layout.simple_spinner_dropdown_item, typeOptions)
            onItemSelectedListener = SimpleItemSelectedListener { applyFilter() }
        }

        loadData()
    }

    private fun loadData() {
        val swipeRefresh = view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // getGifts runs on IO, and every UI change switches back to Main.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val gifts = api.getGifts()
                withContext(Dispatchers.Main) {
                    allGifts = gifts

                    // 更新事件过滤器（保留当前选中项）
                    val eventSp = view?.findViewById<Spinner>(R.id.sp_event) ?: return@withContext
                    // The selection is remembered by name because positions shift when the list
                    // changes; for example, old names [A, B] at position 2 give "B", and with new
                    // names [B, C] it is restored at position 1.
                    val prevEvent = if (eventSp.selectedItemPosition > 0)
                        eventNames.getOrNull(eventSp.selectedItemPosition - 1) else null

                    // Null or blank event names are dropped, and distinct keeps the order of first
                    // appearance.
                    eventNames = gifts.mapNotNull { it.eventName?.takeIf { n -> n.isNotBlank() } }.distinct()
                    eventSp.adapter = ArrayAdapter(requireContext(),
                        android.R.layout.simple_spinner_dropdown_item, listOf("全部事件") + eventNames)
                    // When nothing was chosen before, the new adapter stays at position 0, which
                    // is all events.
                    if (prevEvent != null) {
                        val idx = eventNames.indexOf(prevEvent)
                        eventSp.setSelection(if (idx >= 0) idx + 1 else 0)
                    }
                    eventSp.onItemSelectedListener = SimpleItemSelectedListener { applyFilter() }

                    // 汇总卡
                    val total = gifts.sumOf { it.moneyAmount ?: 0.0 }
                    view?.findViewById<TextView>(R.id.tv_total_money)?.text = "%.2f".format(total)
                    view?.findViewById<TextView>(R.id.tv_total_count)?.text = gifts.size.toString()
                    view?.findViewById<TextView>(R.id.tv_event_count)?.text = eventNames.size.toString()

                    applyFilter()
                    swipeRefresh?.isRefreshing = false
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    swipeRefresh?.isRefreshing = false
                    handleApiError(e)
                }
            }
        }
    }

    internal fun applyFilter() {
        val v = view ?: return
        val selectedEventIdx = v.findViewById<Spinner>(R.id.sp_event).selectedItemPosition
        // A position outside eventNames falls back to "", which applies no event filter.
        val eventFilter = if (selectedEventIdx == 0) "" else eventNames.getOrNull(selectedEventIdx - 1) ?: ""
        val typeFilter  = typeOptions.getOrNull(v.findViewById<Spinner>(R.id.sp_type).selectedItemPosition) ?: ""
        val kw          = keyword.trim().lowercase()

        var list = allGifts

        // 事件过滤
        if (eventFilter.isNotEmpty()) list = list.filter { it.eventName == eventFilter }

        // 类型过滤（拥有对应记录：有礼金/有礼品/两者都算）
        list = when (typeFilter) {
            "礼金" -> list.filter { (it.moneyAmount ?: 0.0) > 0 }
            "礼品" -> list.filter { !it.giftName.isNullOrEmpty() }
            else   -> list
        }

        // 关键字
        if (kw.isNotEmpty()) {
            // A case-insensitive substring match on any of these fields keeps the record; null
            // fields never match.
            list = list.filter { g ->
                listOf(g.name, g.relationship, g.eventName, g.giftName, g.giftCategory, g.notes, g.phone, g.address)
                    .any { it?.lowercase()?.contains(kw) == true }
            }
        }

        // The count and sum cover every match, but only the first 50 are listed, so 120 matches
        // show "120" with 50 rows.
        val sum = list.sumOf { it.moneyAmount ?: 0.0 }
        adapter.submitList(list.take(50))   // 最多显示 50 条
        v.findViewById<TextView>(R.id.tv_result_summary).text =
            "查询结果：${list.size} 条 · ¥%.2f".format(sum)

        val emptyView = v.findViewById<TextView>(R.id.tv_empty)
        emptyView?.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun showDetail(gift: Gift) {
        val lines = mutableListOf<String>()
        lines.add("姓名：${gift.name}")
        lines.add("关系：${gift.relationship ?: "—"}")
        lines.add("事件：${gift.eventName}")
        // Keeps at most the first ten characters of the stored date.
        lines.add("日期：${gift.eventDate?.take(10) ?: "—"}")
        if ((gift.moneyAmount ?: 0.0) > 0.0) lines.add("礼金：￥%.2f（${gift.moneyType}）".format(gift.moneyAmount))
        // The quantity suffix appears only when amount is greater than 1.
        if (!gift.giftName.isNullOrEmpty()) lines.add("礼品：${gift.giftName}${if ((gift.amount ?: 0.0) > 1.0) " ×${gift.amount}" else ""}")
        // Null fields are left out of the dialog, while relationship and date show a dash instead.
        gift.phone?.let     { lines.add("电话：$it") }
        gift.address?.let   { lines.add("地址：$it") }
        gift.notes?.let     { lines.add("备注：$it") }
        AlertDialog.Builder(requireContext())
            .setTitle("贺礼详情")
            .setMessage(lines.joinToString("\n"))
            .setPositiveButton("知道了", null)
            .show()
    }

    internal fun handleApiError(e: Exception) {
        // Hands off only when the host is a MainActivity; otherwise the error is dropped silently.
        if (e is AuthException) {
            (activity as? MainActivity)?.onAuthExpired()
        } else {
            Toast.makeText(requireContext(), "加载失败：${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}

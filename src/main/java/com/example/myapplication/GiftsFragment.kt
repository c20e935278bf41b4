/*
 * Shows the gift records fetched through ApiService in a RecyclerView and narrows them locally by
 * event, relationship, type and keyword, without fetching again. loadGifts pulls the full list on
 * an IO coroutine. Back on the main thread it stores the list in allGifts, rebuilds the event
 * spinner from the records' event names and calls applyFilter. Every spinner and the search box
 * also call applyFilter, which rereads all filter positions on each pass. Taps go through
 * api.canEditGift: editable records get an edit/delete menu, and other records get a read-only
 * detail dialog.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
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
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 往来账本 Tab 对应 Fragment。
 *
 * 功能：
 * 1. 展示所有人情往来记录（来自服务器）
 * 2. 关键词 / 关系 / 类型筛选（本地过滤，无需重新请求）
 * 3. 事件过滤（筛选 Spinner）
 * 4. 本人直录 → 点击弹编辑/删除；他人/家庭记录 → 点击弹只读详情
 * 5. FAB → AddActivity 新增
 * 6. 顶部实时显示筛选后总金额
 */
class GiftsFragment : Fragment() {

    private lateinit var adapter: GiftsAdapter
    /**
     * Assigned in onViewCreated; onResume runs after that in the fragment lifecycle, so loadGifts
     * always finds it set.
     */
    private lateinit var api: ApiService

    /** 从服务器加载的全量往来记录 */
    private var allGifts: List<Gift> = emptyList()

    /** 从往来记录里动态提取的事件名列表 */
    private var eventNames: List<String> = emptyList()

    // 筛选条件
    private var keyword: String = ""

    /**
     * Position 0 is the "all" entry and means no filter; other positions are looked up directly in
     * this list, so its order must match the spinner adapter built from it.
     */
    private val relOptions = listOf("全部关系", "亲戚", "朋友", "同事", "同学", "邻居", "家人", "其他")
    /**
     * Index 0 matches neither branch of the type `when` in applyFilter, so it filters nothing; the
     * other two labels must equal those branch strings exactly.
     */
    private val typeOptions = listOf("全部类型", "礼金", "礼品")

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_gifts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        api = ApiService(requireContext())

        // canEdit uses the same api.canEditGift check that showActions applies on tap.
        adapter = GiftsAdapter(
            onItemClick = { gift -> showActions(gift) },
            canEdit     = { gift -> api.canEditGift(gift) }
        )

        val rv = view.findViewById<RecyclerView>(R.id.rv_gifts)
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = adapter

        // 下拉刷新
        view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
            .setOnRefreshListener { loadGifts() }

        // 搜索框
        view.findViewById<EditText>(R.id.et_keyword).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // A null Editable becomes an empty keyword, which turns keyword filtering off.
                keyword = s?.toString() ?: ""
                applyFilter()
            }
        })

        // 关系筛选 Spinner
        view.findViewById<Spinner>(R.id.sp_rel).apply {
            adapter = ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                relOptions
            )
            // The listener ignores which item was picked; applyFilter reads every spinner's
            // current position itself.
            onItemSelectedListener = SimpleItemSelectedListener { applyFilter() }
        }

        // 类型筛选 Spinner
        view.findViewById<Spinner>(R.id.sp_type).apply {
            adapter = ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                typeOptions
            )
            onItemSelectedListener = SimpleItemSelectedListener { applyFilter() }
        }

        // 新增按钮
        view.findViewById<FloatingActionButton>(R.id.fab_add).setOnClickListener {
            // Unlike the edit path in showActions, no gift_id extra is passed.
            startActivity(Intent(requireContext(), AddActivity::class.java))
        }
    }

    /**
     * onResume also runs on first display, so this is the only initial load.
     */
    override fun onResume() {
        super.onResume()
        // 每次返回页面刷新数据（新增/编辑回来后能看到最新内容）
        loadGifts()
    }

    // ------------------------------------------------------------------
    // 数据加载
    // ------------------------------------------------------------------

    /**
     * 从服务器加载全量往来记录，刷新事件筛选 Spinner 并重新筛选。
     */
    private fun loadGifts() {
        // The view is captured on the main thread before the IO hop; swipe is null if there is no
        // view yet.
        val swipe = view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // The network call runs on IO, and all UI work is moved to Main through withContext.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val gifts = api.getGifts()
                withContext(Dispatchers.Main) {
                    // The data is stored even if the view is gone, but then the spinner, list and
                    // refresh indicator are left untouched.
                    allGifts = gifts

                    // 动态更新事件筛选 Spinner
                    val spEvent = view?.findViewById<Spinner>(R.id.sp_event) ?: return@withContext
                    // This must run before eventNames is reassigned: the old position maps into
                    // the old list, offset by one for the "all" entry. For example, old names [A,
                    // B] at position 2 gives B.
                    val prevSel = if (spEvent.selectedItemPosition > 0) {
                        eventNames.getOrNull(spEvent.selectedItemPosition - 1)
                    } else null

                    // Null and blank names are dropped, and duplicates are removed keeping the
                    // order of first appearance.
                    eventNames = gifts.mapNotNull { it.eventName?.takeIf { name -> name.isNotBlank() } }.distinct()
                    spEvent.adapter = ArrayAdapter(
                        requireContext(),
                        android.R.layout.simple_spinner_dropdown_item,
                        listOf("全部事件") + eventNames
                    )
                    if (prevSel != null) {
                        val idx = eventNames.indexOf(prevSel)
                        // The previous choice is found again by name. For example, B in the new
                        // list [B, C] sits at index 0, so position 1 is selected; if B is gone,
                        // the selection falls back to position 0.
                        spEvent.setSelection(if (idx >= 0) idx + 1 else 0)
                    }
                    spEvent.onItemSelectedListener = SimpleItemSelectedListener { applyFilter() }
                    // Called directly so the list updates even when no selection callback fires.
                    applyFilter()
                    swipe?.isRefreshing = false
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    swipe?.isRefreshing = false
                    // The refresh indicator is stopped on both paths before the error is handled.
                    handleApiError(e)
                }
            }
        }
    }

    /**
     * 根据当前筛选条件过滤 allGifts 并更新列表 + 汇总行。
     */
    private fun applyFilter() {
        // Without a view there is nothing to update, so calls from the search box or loads that
        // arrive too early or too late do nothing.
        val v = view ?: return
        val eventPos = v.findViewById<Spinner>(R.id.sp_event).selectedItemPosition
        // An out-of-range position yields "", which disables the event filter.
        val selectedEvent = if (eventPos == 0) "" else eventNames.getOrNull(eventPos - 1) ?: ""

        val relPos = v.findViewById<Spinner>(R.id.sp_rel).selectedItemPosition
        // A position of 0 or below, including an invalid one, means no relationship filter.
        val selectedRel = if (relPos <= 0) "" else relOptions.getOrNull(relPos) ?: ""

        val typePos = v.findViewById<Spinner>(R.id.sp_type).selectedItemPosition
        val selectedType = typeOptions.getOrNull(typePos) ?: ""

        // Lowercasing both sides makes the keyword search case-insensitive.
        val kw = keyword.trim().lowercase()

        // The filters narrow the list one after another, so they combine with AND.
        var filtered = allGifts

        // 事件筛选
        if (selectedEvent.isNotEmpty()) {
            filtered = filtered.filter { it.eventName == selectedEvent }
        }
        // 关系筛选
        if (selectedRel.isNotEmpty()) {
            filtered = filtered.filter { it.relationship == selectedRel }
        }
        // 类型筛选
        when (selectedType) {
            "礼金" -> filtered = filtered.filter { (it.moneyAmount ?: 0.0) > 0 }
            "礼品" -> filtered = filtered.filter { !it.giftName.isNullOrEmpty() }
        }
        // 关键词搜索（姓名/关系/事件/礼品/分类/备注/电话/地址）
        if (kw.isNotEmpty()) {
            // A record matches if any field contains the keyword; null fields fail the `== true`
            // test. For example, "li" matches the name "Li Wei".
            filtered = filtered.filter { g ->
                listOf(g.name, g.relationship, g.eventName, g.giftName,
                       g.giftCategory, g.notes, g.phone, g.address)
                    .any { it?.lowercase()?.contains(kw) == true }
            }
        }

        // 更新列表
        adapter.submitList(filtered)

        // 更新汇总行
        val totalAmount = filtered.sumOf { it.moneyAmount ?: 0.0 }
        // Records without an amount count toward the total number but add 0 to the sum. For
        // example, amounts 200, null and 100.5 give 3 records and ¥300.50.
        v.findViewById<TextView>(R.id.tv_summary).text =
            String.format("共 ${filtered.size} 条 · ¥%.2f", totalAmount)

        // 空状态
        v.findViewById<TextView>(R.id.tv_empty)?.visibility =
            if (filtered.isEmpty()) View.VISIBLE else View.GONE
    }

    // ------------------------------------------------------------------
    // 操作框
    // ------------------------------------------------------------------

    private fun showActions(gift: Gift) {
        // The same check canEdit feeds to the adapter, so records shown as read-only never reach
        // the edit menu.
        if (!api.canEditGift(gift)) {
            // 他人/家庭 → 只读详情
            showReadonlyDetail(gift)
            return
        }
        val options = arrayOf("编辑", "删除")
        AlertDialog.Builder(requireContext())
            .setTitle(gift.name)
            .setItems(options) { _, which ->
                when (which) {
                    // The gift_id extra sends AddActivity into edit mode for this record, unlike
                    // the FAB.
                    0 -> startActivity(
                        Intent(requireContext(), AddActivity::class.java)
                            .putExtra("gift_id", gift.id)
                    )
                    1 -> confirmDelete(gift)
                }
            }
            .show()
    }

    private fun showReadonlyDetail(gift: Gift) {
        val lines = buildList {
            add("姓名：${gift.name}")
            add("关系：${gift.relationship ?: "—"}")
            add("事件：${gift.eventName}")
            // Only the first ten characters of the date string are kept; null shows a dash.
            add("日期：${gift.eventDate?.take(10) ?: "—"}")
            if ((gift.moneyAmount ?: 0.0) > 0)
                // The `!!` is reached only when moneyAmount is above 0, so it is non-null here.
                add(String.format("礼金：￥%.2f（${gift.moneyType}）", gift.moneyAmount!!))
            if (!gift.giftName.isNullOrEmpty())
                // The quantity suffix appears only when amount is greater than 1; for example, 3.0
                // shows " ×3.0".
                add("礼品：${gift.giftName}${if ((gift.amount ?: 0.0) > 1) " ×${gift.amount}" else ""}")
            gift.phone?.let  { add("电话：$it") }
            gift.address?.let { add("地址：$it") }
            gift.notes?.let  { add("备注：$it") }
            // The blank line separates the read-only notice from the fields.
            add("")
            add("※ 该记录由家庭成员录入，仅可查看")
        }
        AlertDialog.Builder(requireContext())
            .setTitle(gift.name)
            .setMessage(lines.joinToString("\n"))
            .setPositiveButton("知道了", null)
            .show()
    }

    private fun confirmDelete(gift: Gift) {
        // A record with a gift name is labelled as a gift; otherwise it is labelled as money.
        val typeLabel = if (!gift.giftName.isNullOrEmpty()) "礼品" else "礼金"
        AlertDialog.Builder(requireContext())
            .setTitle("删除确认")
            .setMessage("确定删除「${gift.name}」的这笔${typeLabel} 记录吗？删除后将移入回收站，可在网页版回收站中恢复。")
            .setPositiveButton("删除") { _, _ -> doDelete(gift) }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun doDelete(gift: Gift) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The result is read with optBoolean, so a missing "success" counts as failure.
                val res = api.deleteGift(gift.id)
                withContext(Dispatchers.Main) {
                    if (res.optBoolean("success")) {
                        Toast.makeText(requireContext(), "已删除", Toast.LENGTH_SHORT).show()
                        // Reloading drops the deleted record and recomputes the event list and the
                        // summary.
                        loadGifts()
                    } else {
                        Toast.makeText(
                            requireContext(),
                            res.optString("message", "删除失败"),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { handleApiError(e) }
            }
        }
    }

    private fun handleApiError(e: Exception) {
        // Auth failures go to the host MainActivity; if the host is another activity, the safe
        // cast yields null and nothing happens.
        if (e is AuthException) {
            (activity as? MainActivity)?.onAuthExpired()
        } else {
            // Any other error is shown as a toast with the exception message.
            Toast.makeText(requireContext(), "操作失败：${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}

/*
 * Shows gift statistics: it fetches all gifts from ApiService off the main thread, then totals
 * money and counts and groups them by event and by relationship on the main thread. The totals go
 * into three text views, and each group is drawn as rows through renderRows. Loading runs on every
 * resume and on swipe-to-refresh, and the refresh spinner is cleared whether the load succeeds or
 * fails.
 */
package com.example.myapplication

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StatsFragment : Fragment() {

    private lateinit var api: ApiService

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_stats, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Created here, before onResume can call loadStats, so the lateinit field is set by the
        // first load.
        api = ApiService(requireContext())
        view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
            .setOnRefreshListener { loadStats() }
    }

    override fun onResume() {
        super.onResume()
        loadStats()
    }

    private fun loadStats() {
        // Looked up before the coroutine starts; it is null if the view no longer exists, and
        // every later view access tolerates that.
        val swipeRefresh = view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val gifts = api.getGifts()
                // Aggregation and view updates both happen on the main thread once the fetch
                // returns.
                withContext(Dispatchers.Main) {
                    var totalMoney = 0.0
                    var giftCount = 0
                    // Each value holds [count, money sum]
                    val byEvent = mutableMapOf<String, DoubleArray>()
                    val byRelation = mutableMapOf<String, DoubleArray>()

                    for (g in gifts) {
                        // A null amount adds zero but still counts the gift, so amounts 100, null
                        // and 50 under one event give [3.0, 150.0].
                        val amt = g.moneyAmount ?: 0.0
                        totalMoney += amt
                        // Counts only gifts that have a name, whereas the total count shown below
                        // is gifts.size.
                        if (!g.giftName.isNullOrEmpty()) giftCount++

                        val ev = g.eventName.ifBlank { "\u672a\u5206\u4e8b\u4ef6" }
                        // Blank event names all fall into one fallback key.
                        byEvent.getOrPut(ev) { doubleArrayOf(0.0, 0.0) }
                            .apply { this[0]++; this[1]+=amt }

                        // Only a null relationship gets the fallback key; an empty string becomes
                        // its own group.
                        val rel = g.relationship ?: "\u672a\u586b\u5173\u7cfb"
                        byRelation.getOrPut(rel) { doubleArrayOf(0.0, 0.0) }
                            .apply { this[0]++; this[1]+=amt }
                    }

                    view?.findViewById<TextView>(R.id.tv_total_money)?.text =
                        "%.2f".format(totalMoney)
                    view?.findViewById<TextView>(R.id.tv_total_count)?.text =
                        gifts.size.toString()
                    view?.findViewById<TextView>(R.id.tv_gift_count)?.text =
                        giftCount.toString()

                    // Groups are ordered by money sum, largest first.
                    renderRows(R.id.layout_by_event,
                        byEvent.entries.sortedByDescending { it.value[1] })
                    renderRows(R.id.layout_by_relation,
                        byRelation.entries.sortedByDescending { it.value[1] })

                    swipeRefresh?.isRefreshing = false
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    swipeRefresh?.isRefreshing = false
                    // An auth failure is handed to the hosting MainActivity; any other error shows
                    // its message in a toast.
                    if (e is AuthException) {
                        (activity as? MainActivity)?.onAuthExpired()
                    } else {
                        Toast.makeText(requireContext(), "\u52a0\u8f7d\u5931\u8d25\uff1a${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    fun renderRows(containerId: Int, rows: List<Map.Entry<String, DoubleArray>>) {
        // Returns silently when the view is gone. Otherwise it clears old rows first, so repeated
        // loads replace rows instead of appending them.
        val container = view?.findViewById<LinearLayout>(containerId) ?: return
        container.removeAllViews()
        if (rows.isEmpty()) {
            container.addView(emptyTip("\u6682\u65e0\u6570\u636e"))
            return
        }
        for (row in rows) {
            val item = layoutInflater.inflate(R.layout.item_stat_row, container, false)
            item.findViewById<TextView>(R.id.tv_stat_name).text = row.key
            // The count is kept as a Double in the array and shown truncated to an integer.
            item.findViewById<TextView>(R.id.tv_stat_count).text = "${row.value[0].toInt()} \u7b14"
            item.findViewById<TextView>(R.id.tv_stat_money).text = "\u00a5%.2f".format(row.value[1])
            container.addView(item)
        }
    }

    /**
     * Placeholder shown when a group list has no rows.
     */
    private fun emptyTip(text: String): TextView {
        return TextView(requireContext()).apply {
            this.text = text
            textSize = 13f
            setPadding(0, 16, 0, 16)
            setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary))
        }
    }
}

/*
 * Feeds a RecyclerView with gift rows. submitList swaps the backing list and redraws,
 * onCreateViewHolder inflates item_gift, and onBindViewHolder turns one Gift into display text.
 * Clicks go back through onItemClick, and the optional canEdit marks rows entered by someone
 * else.
 */
package com.example.myapplication

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class GiftsAdapter(
    private val gifts: MutableList<Gift> = mutableListOf(),
    private val onItemClick: (Gift) -> Unit,
    private val canEdit: ((Gift) -> Boolean)? = null
) : RecyclerView.Adapter<GiftsAdapter.VH>() {

    /**
     * Clears and refills the constructor's list object in place, then redraws every row because no
     * diffing is done.
     */
    fun submitList(list: List<Gift>) {
        gifts.clear(); gifts.addAll(list); notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_gift, parent, false)
        return VH(v)
    }

    override fun getItemCount(): Int = gifts.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val g = gifts[position]
        holder.tvName.text = g.name
        holder.tvRelationship.text = g.relationship ?: "未填关系"
        // Keeps only the first ten characters of the event date, dropping any time part; a null
        // date gives an empty string and no separator.
        val date = g.eventDate?.take(10) ?: ""
        // Entries not recorded by the current user get a suffix
        val owner = canEdit?.let { if (!it(g)) " · 家庭成员录入" else "" } ?: ""
        holder.tvEvent.text = if (date.isNotEmpty()) "${g.eventName} · $date$owner" else g.eventName + owner
        val m = g.moneyAmount ?: 0.0
        // A null or non-positive amount shows the no-money label; for example, 200.0 with no money
        // type renders the default label followed by ¥200.00.
        if (m > 0) {
            holder.tvMoney.text = String.format("${g.moneyType ?: "礼金"} ¥%.2f", m)
        } else {
            holder.tvMoney.text = "无礼金"
        }
        // Visibility is set in both branches because recycled views keep the state of the row they
        // last showed.
        if (!g.giftName.isNullOrEmpty()) {
            holder.tvGift.visibility = View.VISIBLE
            holder.tvGift.text = (g.giftCategory ?: "礼物") + ": " + g.giftName
        } else {
            holder.tvGift.visibility = View.GONE
        }
        holder.itemView.setOnClickListener { onItemClick(g) }
    }

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tv_name)
        val tvRelationship: TextView = view.findViewById(R.id.tv_relationship)
        val tvEvent: TextView = view.findViewById(R.id.tv_event)
        val tvMoney: TextView = view.findViewById(R.id.tv_money)
        val tvGift: TextView = view.findViewById(R.id.tv_gift)
    }
}

/*
 * Shows a list of SuiliRecord values as rows inflated from item_suili, with one ViewHolder per
 * row, and reports taps through the constructor callback. Data arrives through
 * ListAdapter.submitList. DiffCallback matches rows by id and compares whole records to decide
 * which rows to rebind. onBindViewHolder then formats each field into its TextView and hides
 * optional views when their data is missing.
 */
package com.example.myapplication

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

/**
 * onItemClick is called with the record captured at bind time, not with an adapter position.
 */
class SuiliAdapter(
    private val onItemClick: (SuiliRecord) -> Unit
) : ListAdapter<SuiliRecord, SuiliAdapter.ViewHolder>(DiffCallback()) {

    /**
     * Looks up each row view once per inflated layout, so rebinding while scrolling does not
     * repeat findViewById.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvHost: TextView = view.findViewById(R.id.tv_host)
        val tvMoney: TextView = view.findViewById(R.id.tv_money)
        val tvRelationship: TextView = view.findViewById(R.id.tv_relationship)
        val tvReturned: TextView = view.findViewById(R.id.tv_returned)
        val tvEvent: TextView = view.findViewById(R.id.tv_event)
        val tvPlace: TextView = view.findViewById(R.id.tv_place)
        val tvGift: TextView = view.findViewById(R.id.tv_gift)
        val tvNotes: TextView = view.findViewById(R.id.tv_notes)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_suili, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        // For example, hostName "A" with eventName "B" gives A（B）; a null eventName adds nothing,
        // but an empty one still adds empty brackets.
        holder.tvHost.text = buildString {
            append(item.hostName)
            if (item.eventName != null) {
                append("（${item.eventName}）")
            }
        }

        // Two decimals in the default locale, so 200.0 shows as ¥200.00; a null amount shows a
        // dash.
        holder.tvMoney.text = item.moneyAmount?.let { String.format("¥%.2f", it) } ?: "—"

        if (item.relationship != null) {
            holder.tvRelationship.visibility = View.VISIBLE
            holder.tvRelationship.text = item.relationship
        } else {
            holder.tvRelationship.visibility = View.GONE
        }

        val returnSummary = item.returnSummary
        // The summary is added only when the record is returned and the summary is not blank;
        // unreturned records always get the same fixed label.
        holder.tvReturned.text = if (item.isReturned) {
            if (returnSummary.isNotBlank()) "已回礼：${returnSummary}" else "已回礼"
        } else {
            "未回礼"
        }

        holder.tvEvent.text = buildString {
            append(item.eventDate ?: "日期未填")
            // The guest count appears only above 1; attendCount 3 appends " · 3 人赴宴", while 0 or 1
            // leaves just the date or its placeholder.
            if (item.attendCount > 1) {
                append(" · ${item.attendCount} 人赴宴")
            }
        }

        // Each optional view is set to VISIBLE or GONE on every bind, because recycled holders
        // keep the visibility left by their previous row.
        if (!item.banquetPlace.isNullOrBlank()) {
            holder.tvPlace.visibility = View.VISIBLE
            holder.tvPlace.text = "地点：${item.banquetPlace}"
        } else {
            holder.tvPlace.visibility = View.GONE
        }

        // Null parts are dropped before joining, so category "X" with a null name gives "X"; if
        // both are null the string is empty and the view is hidden.
        val presentInfo = listOfNotNull(item.giftCategory, item.giftName).joinToString(" ")
        if (presentInfo.isNotBlank()) {
            holder.tvGift.visibility = View.VISIBLE
            holder.tvGift.text = "随礼物品：$presentInfo"
        } else {
            holder.tvGift.visibility = View.GONE
        }

        if (!item.notes.isNullOrBlank()) {
            holder.tvNotes.visibility = View.VISIBLE
            holder.tvNotes.text = "备注：${item.notes}"
        } else {
            holder.tvNotes.visibility = View.GONE
        }

        // The listener is replaced on every bind, so a recycled row reports its current record.
        holder.itemView.setOnClickListener { onItemClick(item) }
    }

    private class DiffCallback : DiffUtil.ItemCallback<SuiliRecord>() {
        override fun areItemsTheSame(oldItem: SuiliRecord, newItem: SuiliRecord): Boolean {
            // Rows with equal ids count as the same item, so an edited record is updated in place
            // rather than removed and re-added.
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: SuiliRecord, newItem: SuiliRecord): Boolean {
            // Uses SuiliRecord's equals, so a change is detected only if that equality compares
            // the changed field.
            return oldItem == newItem
        }
    }
}

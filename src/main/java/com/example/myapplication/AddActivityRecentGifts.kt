/*
 * Fills the recent-records card of an AddActivity with one numbered TextView per gift, and hides
 * the card entirely when the list is empty.
 */
package com.example.myapplication

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** 展示最近记录的礼薄信息 */
internal class AddActivityRecentGifts(
    private val activity: AddActivity,
    private val gifts:    List<Gift>
) {
    fun run() {
        val layout = activity.findViewById<LinearLayout>(R.id.layout_recent)
        // Clearing old rows first lets repeated run() calls replace the list rather than append to
        // it.
        layout.removeAllViews()
        if (gifts.isEmpty()) {
            activity.findViewById<View>(R.id.card_recent).visibility = View.GONE
            return
        }
        activity.findViewById<View>(R.id.card_recent).visibility = View.VISIBLE
        gifts.forEachIndexed { i, g ->
            val tv = TextView(activity)
            tv.text = buildString {
                append("${i + 1}. ${g.name}")
                g.relationship?.let { append("（$it）") }
                // A null amount counts as zero, so only positive amounts add a money part; 200.0
                // with no type reads "礼金:¥200.00".
                if ((g.moneyAmount ?: 0.0) > 0.0)
                    append("  ${g.moneyType ?: "礼金"}:¥%.2f".format(g.moneyAmount))
                if (!g.giftName.isNullOrEmpty())
                    append("  ${g.giftCategory ?: "礼物"}:${g.giftName}")
            }
            tv.textSize = 13f
            tv.setPadding(0, 8, 0, 8)
            tv.setTextColor(activity.getColor(R.color.text_primary))
            layout.addView(tv)
        }
    }
}

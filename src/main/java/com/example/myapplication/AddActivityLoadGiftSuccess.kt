/*
 * Fills the form from an existing gift record and switches the screen into update mode. A null or
 * non-editable record toasts and closes the activity before anything is shown. Otherwise it
 * records the current event, skips the event-selection step, shows the delete button, restores
 * each field and rebuilds the gift item rows from the parsed gift fields.
 */
package com.example.myapplication

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import com.google.android.material.button.MaterialButton

internal fun AddActivity.showGift(gift: Gift?) {
    if (gift == null) { toast("记录不存在"); finish(); return }
    if (!api.canEditGift(gift)) { toast("该记录由家庭成员录入，仅可查看"); finish(); return }
    currentEventName = gift.eventName.trim()
    // Only the first ten characters of eventDate are kept, and null becomes empty.
    currentEventDate = gift.eventDate?.take(10) ?: ""
    findViewById<TextView>(R.id.tv_current_event).text = currentEventName
    findViewById<TextView>(R.id.tv_current_date).text = currentEventDate
    // 直接进入录入表单
    findViewById<View>(R.id.layout_step1).visibility = View.GONE
    findViewById<View>(R.id.layout_step2).visibility = View.VISIBLE
    findViewById<TextView>(R.id.btn_change_event).visibility = View.GONE
    // 切换按钮
    findViewById<MaterialButton>(R.id.btn_submit).text = "更新信息"
    findViewById<MaterialButton>(R.id.btn_delete).visibility = View.VISIBLE

    findViewById<EditText>(R.id.et_name).setText(gift.name)
    // indexOf gives -1 for unknown values, and takeIf also skips index 0, so the spinner keeps its
    // default.
    gift.relationship?.let { v -> relationships.indexOf(v).takeIf { it > 0 }?.let { findViewById<Spinner>(R.id.sp_relationship).setSelection(it) } }
    findViewById<EditText>(R.id.et_phone).setText(gift.phone ?: "")
    findViewById<EditText>(R.id.et_address).setText(gift.address ?: "")
    gift.moneyType?.let { v -> moneyTypes.indexOf(v).takeIf { it > 0 }?.let { findViewById<Spinner>(R.id.sp_money_type).setSelection(it) } }
    gift.moneyAmount?.takeIf { it > 0 }?.let {
        // Two decimals with trailing zeros stripped: 200.50 shows as 200.5 and 300.00 as 300. Zero
        // or null leaves the field unchanged.
        findViewById<EditText>(R.id.et_money_amount).setText(String.format(java.util.Locale.US, "%.2f", it).trimEnd('0').trimEnd('.'))
    }
    findViewById<EditText>(R.id.et_notes).setText(gift.notes ?: "")
    // Load gift items
    val layout = findViewById<LinearLayout>(R.id.layout_gift_items)
    layout.removeAllViews()
    giftEntries.clear()
    val parsed = parseGiftNameToItems(gift.giftName ?: "", gift.giftCategory ?: "", gift.giftDescription ?: "")
    if (parsed.isEmpty()) addGiftItem()
    else {
        parsed.forEach { item ->
            val cat = Triple(item[0], item[1], item[2])
            // Elements 0 to 2 must exist, and missing elements 3 and 4 become empty strings.
            addGiftItem(cat, item.getOrElse(3) { "" }, item.getOrElse(4) { "" })
        }
    }
}

/*
 * Stores the loaded events and fills the event spinner with a placeholder followed by labelled
 * event names.
 */
package com.example.myapplication

import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner

internal fun AddActivity.onEventsLoaded(list: List<EventItem>) {
    events = list
    // Every type other than legacy gets the formal prefix, and a null date adds no parenthesised
    // suffix.
    val names = list.map { item ->
        val prefix = if (item.type == "legacy") "【历史】" else "【正式】"
        "$prefix${item.name}${item.date?.let { " ($it)" } ?: ""}"
    }
    // The placeholder takes position 0, so spinner position n matches events[n-1].
    findViewById<Spinner>(R.id.sp_events).adapter = ArrayAdapter(
        this, android.R.layout.simple_spinner_dropdown_item, listOf("请选择事件...") + names
    )
    if (list.isEmpty()) {
        // 没有事件，只保留新建表单
        findViewById<View>(R.id.card_select).visibility = View.GONE
        findViewById<View>(R.id.card_create).visibility = View.VISIBLE
    }
}

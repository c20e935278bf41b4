/*
 * An AdapterView.OnItemSelectedListener that runs one block on every selection and ignores
 * onNothingSelected, for spinners whose handler rereads the selected positions itself.
 */
package com.example.myapplication

import android.view.View
import android.widget.AdapterView

class SimpleItemSelectedListener(private val onSelected: () -> Unit) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = onSelected()

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}

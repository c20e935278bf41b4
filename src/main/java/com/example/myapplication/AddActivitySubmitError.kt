/*
 * Recovers from a failed save by clearing the submitting flag and re-enabling the submit button,
 * then showing the error.
 */
package com.example.myapplication

import com.google.android.material.button.MaterialButton

internal class AddActivitySubmitError(
    private val activity: AddActivity,
    private val e:        Exception
) {
    fun run() {
        activity.submitting = false
        activity.findViewById<MaterialButton>(R.id.btn_submit).isEnabled = true
        activity.showError(e)
    }
}

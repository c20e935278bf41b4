/*
 * Passes a failed create-event request's exception to showError.
 */
package com.example.myapplication

internal fun AddActivity.onCreateEventError(e: Exception) {
    showError(e)
}

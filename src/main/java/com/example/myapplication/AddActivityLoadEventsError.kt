/*
 * Passes a failed event-list request's exception to showError.
 */
package com.example.myapplication

internal fun AddActivity.onLoadEventsError(e: Exception) {
    showError(e)
}

/*
 * Passes a failed delete request's exception to showError.
 */
package com.example.myapplication

internal fun AddActivity.onDeleteError(e: Exception) {
    showError(e)
}

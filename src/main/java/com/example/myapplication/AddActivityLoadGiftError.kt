/*
 * Passes a failed gift-loading request's exception to showError.
 */
package com.example.myapplication

internal fun AddActivity.onLoadGiftError(e: Exception) {
    showError(e)
}

package com.example.myapplication

/**
 * Passes a cancel-request exception to the fragment's shared showError handler.
 */
internal fun FamilyFragment.handleCancelError(e: Exception) {
    showError(e)
}

package com.example.myapplication

/**
 * Passes an approve-request exception to the fragment's shared showError handler.
 */
internal fun FamilyFragment.handleApproveError(e: Exception) {
    showError(e)
}

package com.example.myapplication

/**
 * Passes an approve-request exception to the fragment's shared showError handler.
 */
private fun FamilyFragment.handleApproveError(e: Exception) {
    showError(e)
}

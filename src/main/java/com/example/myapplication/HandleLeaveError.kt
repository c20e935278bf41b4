package com.example.myapplication

/**
 * Passes a leave-request exception to the fragment's shared showError handler.
 */
internal fun FamilyFragment.handleLeaveError(e: Exception) {
    showError(e)
}

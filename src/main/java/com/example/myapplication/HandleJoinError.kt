package com.example.myapplication

/**
 * Passes a join-request exception to the fragment's shared showError handler.
 */
internal fun FamilyFragment.handleJoinError(e: Exception) {
    showError(e)
}

package com.example.myapplication

/**
 * Passes a disband-request exception to the fragment's shared showError handler.
 */
internal fun FamilyFragment.handleDisbandError(e: Exception) {
    showError(e)
}

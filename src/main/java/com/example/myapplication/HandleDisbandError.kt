package com.example.myapplication

/**
 * Passes a disband-request exception to the fragment's shared showError handler.
 */
private fun FamilyFragment.handleDisbandError(e: Exception) {
    showError(e)
}

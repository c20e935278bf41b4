package com.example.myapplication

/**
 * Passes a create-request exception to the fragment's shared showError handler.
 */
internal fun FamilyFragment.handleCreateError(e: Exception) {
    showError(e)
}

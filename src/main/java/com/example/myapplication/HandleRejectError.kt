/*
 * Sends a failed reject request's exception to the shared showError handler.
 */
package com.example.myapplication

internal fun FamilyFragment.handleRejectError(e: Exception) {
    showError(e)
}

/*
 * Stops the refresh spinner, then hands auth failures to MainActivity and shows the no-family view
 * otherwise.
 */
package com.example.myapplication

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

internal fun FamilyFragment.handleLoadFamilyError(swipe: SwipeRefreshLayout?, e: Exception) {
    swipe?.isRefreshing = false
    if (e is AuthException) { (activity as? MainActivity)?.onAuthExpired(); return }
    showNoFamily()
}

/*
 * Moves a POI comment receipt returned through a navigation entry's saved state into the detail
 * view model, accepting it only when its recorded session matches the current auth session.
 */
package com.talvedor.lushu.android

import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import com.talvedor.lushu.android.features.auth.AuthViewModel
import com.talvedor.lushu.android.features.routedetail.poi.RoutePoiDetailViewModel

internal fun RoutePoiDetailViewModel.syncPoiCommentReceipt(
    pendingReceipt: String?,
    currentDetailEntry: NavBackStackEntry,
    pendingReceiptSession: Long?,
    rootAuthState: AuthViewModel.UiState,
) {
    // A null receipt leaves both the view model and the saved state untouched.
    pendingReceipt?.let {
        // Only accept a receipt that was produced for the current login session.
        if (poiCommentReceiptBelongsToSession(
                pendingReceiptSession,
                rootAuthState.sessionIdentity,
            )
        ) {
            setPendingReceipt(it)
        }
        // Both keys are cleared whether or not the receipt was accepted.
        currentDetailEntry.savedStateHandle["poi_comment_receipt"] = null
        currentDetailEntry.savedStateHandle["poi_comment_receipt_session"] = null
    }
}

/*
 * Adapts a TokenStore into a no-argument function that returns the stored token, or null, on each
 * call.
 */
package com.talvedor.lushu.android.features.tripplans

import com.talvedor.lushu.android.core.auth.TokenStore

private class TripPlanDetailViewModelTokenReader(
    private val tokenStore: TokenStore,
) : () -> String? {
    override fun invoke(): String? = tokenStore.readToken()
}

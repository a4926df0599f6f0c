/*
 * Exposes the token store's readToken as a Function0, returning whatever it gives, including null.
 */
package com.talvedor.lushu.android.features.tripplans

import com.talvedor.lushu.android.core.auth.TokenStore

private class TripPlanDayMapViewModelTokenReader(
    private val tokenStore: TokenStore,
) : Function0<String?> {
    override fun invoke(): String? = tokenStore.readToken()
}

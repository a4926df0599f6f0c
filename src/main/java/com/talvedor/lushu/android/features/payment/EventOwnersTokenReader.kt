/*
 * Adapts the token store into a plain function that returns the current token or null.
 */
package com.talvedor.lushu.android.features.payment

import com.talvedor.lushu.android.core.auth.TokenStore

private class EventOwnersTokenReader(
    private val tokenStore: TokenStore,
) : () -> String? {
    override fun invoke(): String? = tokenStore.readToken()
}

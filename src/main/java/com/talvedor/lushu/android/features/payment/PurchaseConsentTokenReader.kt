/*
 * Wraps the token store read as a no-argument function that returns a nullable token.
 */
package com.talvedor.lushu.android.features.payment

import com.talvedor.lushu.android.core.auth.TokenStore

private class PurchaseConsentTokenReader(
    private val tokenStore: TokenStore,
) : () -> String? {
    override fun invoke(): String? = tokenStore.readToken()
}

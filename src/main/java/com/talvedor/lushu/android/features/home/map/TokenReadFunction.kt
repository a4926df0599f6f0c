package com.talvedor.lushu.android.features.home.map

import com.talvedor.lushu.android.core.auth.TokenStore

/** Function reference to [TokenStore.readToken] as a `() -> String?`. */
internal class TokenReadFunction(private val tokenStore: TokenStore) : () -> String? {
    /**
     * readToken runs on every invocation; no token value is held here.
     */
    override fun invoke(): String? = tokenStore.readToken()
}

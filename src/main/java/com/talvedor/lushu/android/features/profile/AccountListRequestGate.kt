/*
 * Detects stale list requests: begin always bumps the generation, even when no token exists, and a
 * request stays current only until the next begin or a token change.
 */
package com.talvedor.lushu.android.features.profile

internal class AccountListRequestGate(
    private val readToken: () -> String?,
) {
    private var generation = 0L

    fun begin(): AccountListRequest? {
        generation += 1L
        val token = readToken()?.takeIf { it.isNotBlank() } ?: return null
        return AccountListRequest(generation, token)
    }

    fun isCurrent(request: AccountListRequest): Boolean =
        request.generation == generation && readToken() == request.token
}

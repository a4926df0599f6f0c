/*
 * Pairs a gate generation number with the token captured at begin.
 */
package com.talvedor.lushu.android.features.profile

internal data class AccountListRequest(
    val generation: Long,
    val token: String,
)

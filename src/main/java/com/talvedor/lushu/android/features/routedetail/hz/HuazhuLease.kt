/*
 * Pairs a lease generation number with the time it expires.
 */
package com.talvedor.lushu.android.features.routedetail.hz

data class HuazhuLease(
    val generation: Long,
    val expiresAt: Long,
)

/*
 * Holds one cluster result: the leading value plus every value grouped with it.
 */
package com.talvedor.lushu.android.core.map

data class LeaderCluster<T>(
    val leader: T,
    val members: List<T>,
)

/*
 * Holds default ids and a nullable count they were truncated from.
 */
package com.talvedor.lushu.android.features.routedetail.maps

data class CombinedPickDefault(
    val ids: List<String>,
    val truncatedFromCount: Int?,
)

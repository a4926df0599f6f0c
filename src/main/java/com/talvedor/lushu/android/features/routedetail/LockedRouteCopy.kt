/*
 * Pairs a title and a subtitle string for locked-route copy.
 */
package com.talvedor.lushu.android.features.routedetail

data class LockedRouteCopy(
    val title: String,
    val subtitle: String,
)

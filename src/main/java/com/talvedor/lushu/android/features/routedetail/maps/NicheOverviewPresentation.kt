/*
 * Internal summary holding branches, counts of failed and loading items, and an all-failed flag.
 */
package com.talvedor.lushu.android.features.routedetail.maps

internal data class NicheOverviewPresentation(
    val branches: List<NicheBranch>,
    val failedCount: Int,
    val loadingCount: Int,
    val allFailed: Boolean,
)

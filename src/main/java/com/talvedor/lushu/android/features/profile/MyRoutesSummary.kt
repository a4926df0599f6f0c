/*
 * Three route counts, held in MyRoutesState as baselineSummary.
 */
package com.talvedor.lushu.android.features.profile

data class MyRoutesSummary(
    val totalUnlocked: Int,
    val updated: Int,
    val expiring: Int
)

/*
 * Pairs a stat's display value with its label and a locked flag, false by default.
 */
package com.talvedor.lushu.android.features.routedetail

data class RouteHeaderStat(
    val value: String,
    val label: String,
    val locked: Boolean = false,
)

/*
 * Holds source metadata built by sourceInfo; state and hasAccess are required, and both versions
 * default to null.
 */
package com.talvedor.lushu.android.features.tripplans.v4

data class Trip40SourceInfo(
    val routeId: String?,
    val routeTitle: String?,
    val sourceDayId: String?,
    val dayTitle: String?,
    val dayNumber: String?,
    val state: String,
    val hasAccess: Boolean,
    val importedVersion: String? = null,
    val currentVersion: String? = null,
)

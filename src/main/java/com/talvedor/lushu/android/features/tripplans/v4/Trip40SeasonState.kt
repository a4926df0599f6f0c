/*
 * Snapshot of season loading per guide id: loaded info, failed ids and ids still loading.
 */
package com.talvedor.lushu.android.features.tripplans.v4

data class Trip40SeasonState(
    val values: Map<String, Trip40SeasonInfo> = emptyMap(),
    val failed: Set<String> = emptySet(),
    val loading: Set<String> = emptySet()
)

/*
 * Immutable value holding String-keyed drives and failure texts, a set of keys being computed, and
 * a total; every field defaults to empty or zero.
 */
package com.talvedor.lushu.android.features.tripplans.v4

data class Trip40RoadState(
    val real: Map<String, Trip40Drive> = emptyMap(),
    val failures: Map<String, String> = emptyMap(),
    val computing: Set<String> = emptySet(),
    val total: Int = 0,
)

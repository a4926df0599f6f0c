/*
 * Bundles a plan with moved and added entries, both empty by default.
 */
package com.talvedor.lushu.android.features.tripplans.v4

data class Trip40Preview(
    val plan: Trip40Plan,
    val moved: Map<String, List<String>> = emptyMap(),
    val added: List<Pair<String, Int>> = emptyList()
)

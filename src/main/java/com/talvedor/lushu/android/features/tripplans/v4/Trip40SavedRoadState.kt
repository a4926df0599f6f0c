/*
 * Immutable snapshot of saved route work, keyed by string ids across routes, failures, failure
 * contexts and in-progress ids; the defaults give an empty, idle state.
 */
package com.talvedor.lushu.android.features.tripplans.v4

data class Trip40SavedRoadState(
    val revision: String? = null,
    val routes: Map<String, Trip40CalculatedRoute> = emptyMap(),
    val failures: Map<String, String> = emptyMap(),
    val computing: Set<String> = emptySet(),
    val message: String? = null,
    val busy: Boolean = false,
    val unknown: Boolean = false,
    val notice: String? = null,
    val failureContexts: Map<String, Trip40RoutingFailure> = emptyMap(),
    val planId: String? = null,
) {
    /**
     * Rebuilt on every access and keeps each route's key.
     */
    val real: Map<String, Trip40Drive> get() = routes.mapValues { it.value.drive }
}

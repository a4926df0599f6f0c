/*
 * Immutable snapshot of trip-plan sync state; because every field has a default, Trip40SyncState()
 * is an idle state with no plan, request, error, conflict or undo history.
 */
package com.talvedor.lushu.android.features.tripplans.v4

/**
 * As a data class, updates are made through copy(), which yields a new state.
 */
data class Trip40SyncState(
    val plan: Trip40Plan? = null,
    val busy: Boolean = false,
    val pending: Trip40Request? = null,
    val error: String? = null,
    val conflict: Boolean = false,
    val undo: Trip40Undo = Trip40Undo(),
    val metrics: Map<String, Trip40Metric> = emptyMap(),
    val features: Set<String> = emptySet(),
    val routingEnabled: Boolean = false,
    val notice: String? = null,
    val draft: Trip40Plan? = null,
    val draftBase: Trip40Plan? = null,
    val rejectedRequestId: String? = null,
    val blockedRequest: Trip40Request? = null,
)

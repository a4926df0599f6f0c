/*
 * Classifies a Trip40Request by phase and builds its follow-up states. retryable, blocked and
 * terminal each cover two phases, and none of those phases is shared. finished and prepared return
 * copies with the acknowledgement cleared.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal val Trip40Request.retryable: Boolean get() = phase == Trip40CommandPhase.UNKNOWN || phase == Trip40CommandPhase.ACKNOWLEDGED

internal val Trip40Request.blocked: Boolean get() = phase == Trip40CommandPhase.PREPARED || phase == Trip40CommandPhase.LEGACY_BLOCKED

internal val Trip40Request.terminal: Boolean get() = phase == Trip40CommandPhase.COMPLETED || phase == Trip40CommandPhase.ABANDONED

// A finished request keeps only its request id as body.
internal fun Trip40Request.finished(phase: Trip40CommandPhase = Trip40CommandPhase.COMPLETED): Trip40Request {
    // Only the two terminal phases are accepted, so a finished request always reads as terminal.
    require(phase == Trip40CommandPhase.COMPLETED || phase == Trip40CommandPhase.ABANDONED)
    return copy(
        body = buildJsonObject { put("requestId", requestId) },
        retainDraft = false,
        phase = phase,
        acknowledgement = null,
    )
}

/**
 * Clearing the acknowledgement keeps the copy decodable, and the PREPARED phase makes it blocked
 * rather than retryable.
 */
internal fun Trip40Request.prepared(): Trip40Request = copy(phase = Trip40CommandPhase.PREPARED, acknowledgement = null)

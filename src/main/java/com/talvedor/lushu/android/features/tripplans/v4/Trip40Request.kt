/*
 * Describes one trip command: its HTTP method, path, JSON body and the phase of the command.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import kotlinx.serialization.json.JsonObject

data class Trip40Request(
    val method: String,
    val path: String,
    val body: JsonObject,
    val planId: String? = null,
    val retainDraft: Boolean = false,
    val phase: Trip40CommandPhase = Trip40CommandPhase.PREPARED,
    val acknowledgement: JsonObject? = null
) {
    /**
     * Read from the body's requestId text field, and throws if that field is absent.
     */
    val requestId: String
        get() = requireNotNull(body.text("requestId"))
}

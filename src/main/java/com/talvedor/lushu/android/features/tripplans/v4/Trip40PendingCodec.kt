/*
 * Converts a Trip40Request to and from a JSON object string. encode writes the phase as its enum
 * name and leaves out acknowledgement and planId when they are null. decode reads the same keys
 * back, so both methods must agree on key names.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

internal object Trip40PendingCodec {
    fun encode(value: Trip40Request): String = buildJsonObject {
        put("method", value.method)
        put("path", value.path)
        put("body", value.body)
        put("retainDraft", value.retainDraft)
        put("phase", value.phase.name)
        value.acknowledgement?.let { put("acknowledgement", it) }
        value.planId?.let { put("planId", it) }
    }.toString()

    fun decode(raw: String): Trip40Request {
        // Throws if raw is not valid JSON or its top level is not an object.
        val value = Json.parseToJsonElement(raw).jsonObject
        // Entries without a known phase are treated as blocked legacy requests.
        val phase = Trip40CommandPhase.entries.firstOrNull { it.name == value.text("phase") } ?: Trip40CommandPhase.LEGACY_BLOCKED
        // An acknowledgement stored as anything but an object is read as null.
        val acknowledgement = value["acknowledgement"] as? JsonObject
        // An ACKNOWLEDGED entry with no acknowledgement object fails with
        // IllegalArgumentException, so it never comes back as a retryable request without its
        // acknowledgement.
        require(phase != Trip40CommandPhase.ACKNOWLEDGED || acknowledgement != null)
        // requireNotNull throws when method or path is absent. The other fields may be missing.
        return Trip40Request(
            method = requireNotNull(value.text("method")),
            path = requireNotNull(value.text("path")),
            body = value.obj("body"),
            planId = value.text("planId"),
            retainDraft = value.flag("retainDraft"),
            phase = phase,
            acknowledgement = acknowledgement,
        )
    }
}

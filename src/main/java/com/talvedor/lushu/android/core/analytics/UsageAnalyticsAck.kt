/*
 * Validates the server's acknowledgement of a batch. It returns an ack only when all four counts
 * are integer fields, received equals the number sent, and the non-negative accepted, duplicate
 * and rejected counts add up to it.
 */
package com.talvedor.lushu.android.core.analytics

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

internal data class UsageAnalyticsAck(
    val received: Int,
    val accepted: Int,
    val duplicate: Int,
    val rejected: Int,
) {
    companion object {
        fun parse(data: JsonElement, expected: Int): UsageAnalyticsAck? {
            val object_ = data as? JsonObject ?: return null
            fun count(key: String): Int? = (object_[key] as? JsonPrimitive)?.intOrNull
            // Any missing or non-integer count makes parse return null; it is not defaulted to
            // zero.
            val ack = UsageAnalyticsAck(
                received = count("receivedCount") ?: return null,
                accepted = count("acceptedCount") ?: return null,
                duplicate = count("duplicateCount") ?: return null,
                rejected = count("rejectedCount") ?: return null,
            )
            // Summed as Long so that large counts cannot overflow into a false match.
            return ack.takeIf {
                // For expected 5, counts 5/3/1/1 pass, while 5/3/1/0 fail because the outcomes sum
                // to 4.
                it.received == expected && listOf(it.accepted, it.duplicate, it.rejected).all { value -> value >= 0 } &&
                    it.accepted.toLong() + it.duplicate + it.rejected == expected.toLong()
            }
        }
    }
}

/*
 * Validates an expiry contract carried in an access JSON object and turns its exclusive deadline
 * into epoch milliseconds. parse checks the raw JSON node types, builds the contract and then
 * calls validFor. validFor accepts only version 2 and allows each kind only with certain state and
 * type pairs. The DAY_INCLUSIVE kind relies on deadlineMillis reading a UTC+8 midnight.
 */
package com.talvedor.lushu.android.core.network

import java.time.DateTimeException
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

@Serializable
data class NativeExpiryContract(
    val version: Int,
    val kind: String,
    val validUntilExclusive: String? = null,
) {
    /**
     * Gives null for any string that is not exactly UTC+8 midnight; for example,
     * "2024-01-31T00:00:00+08:00" gives the millis of 2024-01-30T16:00:00Z.
     */
    fun deadlineMillis(): Long? {
        val value = validUntilExclusive ?: return null
        if (!MIDNIGHT.matches(value)) return null
        return try {
            LocalDate.parse(value.substring(0, 10))
                .takeIf { it.year > 0 }
                ?.atStartOfDay()
                ?.toInstant(ZoneOffset.ofHours(8))
                ?.toEpochMilli()
        } catch (_: DateTimeException) {
            // Strings that match the pattern but are not real dates, such as month 13, end up
            // here.
            null
        }
    }

    /**
     * PERMANENT and NONE need no deadline, DAY_INCLUSIVE needs one that parses, and any unknown
     * kind fails.
     */
    fun validFor(entitled: Boolean, state: String, type: String?): Boolean {
        if (version != 2) return false
        return when (kind) {
            "PERMANENT" -> entitled &&
                validUntilExclusive == null &&
                ((state == "FREE" && type == "FREE") ||
                    (state == "LIFETIME_MEMBER" && type in setOf("LIFETIME", "MEMBERSHIP")) ||
                    (state == "ROUTE_ENTITLEMENT" && type == "ROUTE"))
            "DAY_INCLUSIVE" -> entitled &&
                deadlineMillis() != null &&
                ((state == "LIFETIME_MEMBER" && type == "MEMBERSHIP") ||
                    (state == "ROUTE_ENTITLEMENT" && type == "ROUTE"))
            "NONE" -> !entitled &&
                state == "LOCKED" &&
                type == "NONE" &&
                validUntilExclusive == null
            else -> false
        }
    }

    companion object {
        // Midnight at UTC+8, e.g. 2024-01-31T00:00:00+08:00
        private val MIDNIGHT = Regex(
            """[0-9]{4}-[0-9]{2}-[0-9]{2}T00:00:00\+08:00""",
        )

        fun parse(
            access: JsonObject,
            entitled: Boolean,
            state: String,
            type: String?,
        ): NativeExpiryContract? {
            // A missing version key means there is no contract, so this returns null; every later
            // mismatch throws IllegalArgumentException.
            if (!access.containsKey("expiryContractVersion")) return null
            val entitledNode = access["entitled"] as? JsonPrimitive
            // The JSON value must be an unquoted boolean equal to the caller's entitled flag.
            require(
                entitledNode != null &&
                    !entitledNode.isString &&
                    entitledNode.booleanOrNull == entitled,
            ) { "Invalid entitlement boolean" }
            val versionNode = access["expiryContractVersion"] as? JsonPrimitive
            // The version is compared as text, so 2.0 or "2" in quotes is rejected.
            require(
                versionNode != null &&
                    !versionNode.isString &&
                    versionNode.content == "2",
            ) { "Invalid expiry contract version" }
            val kindNode = access["expiryKind"] as? JsonPrimitive
            require(kindNode != null && kindNode.isString) { "Invalid expiry kind" }
            // The key must be present even when its value is null.
            require(access.containsKey("validUntilExclusive")) {
                "Missing exclusive expiry"
            }
            val deadlineNode = access["validUntilExclusive"]
            require(
                deadlineNode == JsonNull ||
                    (deadlineNode is JsonPrimitive && deadlineNode.isString),
            ) { "Invalid exclusive expiry" }
            val contract = NativeExpiryContract(
                version = 2,
                kind = kindNode.content,
                validUntilExclusive = (deadlineNode as? JsonPrimitive)
                    ?.takeUnless { it == JsonNull }
                    ?.content,
            )
            // Checks the parsed fields against the caller's state and type, so a contract that
            // conflicts with them throws.
            require(contract.validFor(entitled, state, type)) { "Conflicting expiry contract" }
            return contract
        }
    }
}

/*
 * Checks a scanned payload and the server's JSON replies for web login. challenge pulls the 64-hex
 * challenge out of one exact URL. read checks the reply's id, purpose, version, optional origin,
 * code, state and expiry window against fixed values. Any mismatch throws
 * WebLoginFault.InvalidResponse; otherwise read builds a WebLoginReply.
 */
package com.talvedor.lushu.android.features.weblogin

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object WebLoginContract {
    private val qr = Regex("""https://www\.tripplanner\.example/planner/authorize\?challenge=([0-9a-f]{64})""")

    /**
     * Returns null unless the whole payload matches, so a URL with extra text before or after it
     * yields null.
     */
    fun challenge(payload: String): String? = qr.matchEntire(payload)?.groupValues?.get(1)

    fun read(o: JsonObject, id: String, requireOrigin: Boolean): WebLoginReply {
        // Reads a string-typed primitive field; anything else is an invalid response.
        fun string(key: String): String =
            (o[key] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content ?: throw WebLoginFault.InvalidResponse

        if (
            string("challengeId") != id ||
            string("purpose") != "WEB_LOGIN" ||
            o["protocolVersion"] != JsonPrimitive(1)
        ) throw WebLoginFault.InvalidResponse

        if (requireOrigin) {
            if (
                string("origin") != "https://www.tripplanner.example" ||
                string("destination") != "平头路书网页版"
            ) throw WebLoginFault.InvalidResponse
        }

        val code = string("confirmationCode")
        if (!Regex("""[0-9]{6}""").matches(code)) throw WebLoginFault.InvalidResponse

        val reply = string("state")
        if (reply !in setOf("SCANNED", "APPROVED", "REJECTED", "EXCHANGED", "CANCELLED", "EXPIRED")) {
            throw WebLoginFault.InvalidResponse
        }
        val expires = Instant.parse(string("expiresAt"))
        val now = Instant.parse(string("serverTime"))
        // Example: a serverTime of 12:00:00Z and an expiresAt of 12:01:30Z give 90000 ms. Anything
        // over 120000 is rejected, and a past expiry comes out negative and is clamped to 0.
        val remaining = Duration.between(now, expires).toMillis()
        if (remaining > 120_000) throw WebLoginFault.InvalidResponse
        // Control characters are stripped before the label is cut to 100 characters; without
        // requireOrigin the label is empty.
        val label = if (requireOrigin) string("browserLabel").filterNot(Char::isISOControl).take(100) else ""
        return WebLoginReply(reply, code, label, expires, remaining.coerceAtLeast(0))
    }
}

/*
 * Runs benefit submissions so that a retry after an unknown outcome reuses the first request. For
 * each lane, execute saves a pending record before sending. The record holds the request id, a
 * fingerprint of the full body and a copy of the body without ID_CARD. It then sends the body and
 * stores the returned identity, or marks the record as a conflict for listed failure codes. The
 * mutex covers execute only. Every step first checks that the current account still matches owner.
 * beginConfirmedNewIntent clears a lane only after its last request was confirmed or conflicted.
 */
package com.talvedor.lushu.android.features.benefits

import com.talvedor.lushu.android.features.commerce.CommerceOperationStorage
import com.talvedor.lushu.android.features.commerce.CommercePendingOperation
import com.talvedor.lushu.android.features.commerce.commerceRequire
import com.talvedor.lushu.android.features.commerce.commerceRequestIdValid

import java.util.UUID

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class BenefitOperations(
    private val owner: String,
    private val currentOwner: () -> String?,
    private val storage: CommerceOperationStorage,
    private val fingerprint: (String) -> String,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {
    private val mutex = Mutex()

    // Called again after each suspending step, because the signed-in account can change while a
    // request is in flight.
    private fun check() = commerceRequire(currentOwner() == owner, "账号有变化，请重新打开")

    // Owner "u1" with lane "claim" gives the key "u1:benefit-v2:claim".
    private fun key(lane: String) = "$owner:benefit-v2:$lane"

    fun pending(lane: String) = check().let {
        storage.read(key(lane))?.also { operation -> commerceRequire(operation.owner == owner) }
    }

    suspend fun <T> execute(
        lane: String,
        makeBody: (String) -> JsonObject,
        send: suspend (JsonObject) -> T,
        identity: (T) -> String?,
    ): T = mutex.withLock {
        check()
        val pending = pending(lane)
        // An unresolved record keeps its request id, so a resend carries the same id as the first
        // attempt.
        val requestId = pending?.requestId ?: newId()
        commerceRequire(commerceRequestIdValid(requestId))
        val body = makeBody(requestId)
        // The proof covers the full body, including any ID_CARD value, even though the stored copy
        // omits that field.
        val proof = fingerprint(canonical(body))
        val current = pending ?: CommercePendingOperation(
            owner,
            requestId,
            buildJsonObject {
                put("proof", proof)
                put("body", withoutIdentity(body))
                // Computed from the body before stripping, so the saved record still notes that
                // identity data was part of the request.
                put("identityRequired", (body["fields"] as? JsonObject)?.containsKey("ID_CARD") == true)
            },
        ).also { commerceRequire(storage.compareAndSet(key(lane), null, it), "提交暂时未能安全保存，请重试") }
        commerceRequire(!current.conflict, "资料或价格有变化，请刷新后重新确认")
        // A different proof means the body no longer matches the saved attempt, so it is refused
        // rather than sent under the old request id.
        commerceRequire(
            current.payload["proof"] == JsonPrimitive(proof),
            "上次提交结果待确认，请用原资料恢复，勿重新下单",
        )
        check()
        try {
            val result = send(body)
            check()
            val changed = current.copy(confirmedId = identity(result))
            // A failed swap is accepted only if storage already holds exactly the confirmed
            // record; otherwise the caller gets an error even though send already returned.
            commerceRequire(storage.compareAndSet(key(lane), current, changed) || storage.read(key(lane)) == changed, "操作结果未能记录，请查看我的订单或我的福利，勿重复提交")
            result
        } catch (error: CancellationException) {
            throw error
        } catch (error: BenefitFailure) {
            check()
            // Only these codes mark the record as a conflict; other failures leave it pending for
            // a retry with the original body.
            if (error.code in setOf(23903, 23906, 23907, 23908, 23920, 23921, 23922, 23923, 23924, 23925, 23926, 23927, 23928))
                commerceRequire(storage.compareAndSet(key(lane), current, current.copy(conflict = true)), "状态更新未能保存，请刷新")
            throw error
        }
    }

    fun beginConfirmedNewIntent(lane: String) {
        check()
        val pending = pending(lane) ?: return
        // A record that is neither confirmed nor in conflict blocks a new intent, since its
        // outcome is still unknown.
        commerceRequire(pending.confirmedId != null || pending.conflict, "上次提交结果待确认，请先恢复原请求")
        commerceRequire(storage.compareAndSet(key(lane), pending, null), "原提交状态未能更新，请刷新")
    }

    companion object {
        /**
         * Removes only the ID_CARD key, and only when "fields" is an object; all other keys are
         * copied unchanged.
         */
        internal fun withoutIdentity(body: JsonObject): JsonObject = JsonObject(body.mapValues { (key, value) ->
            if (key != "fields" || value !is JsonObject) {
                value
            } else {
                JsonObject(value.filterKeys { field ->
                    field != "ID_CARD"
                })
            }
        })

        // Stable text form with sorted object keys, used as the fingerprint input.
        private fun canonical(value: JsonElement): String = when (value) {
            is JsonObject -> value.toSortedMap().entries.joinToString(separator = ",", prefix = "{", postfix = "}") { "${JsonPrimitive(it.key)}:${canonical(it.value)}" }
            is JsonArray -> value.joinToString(separator = ",", prefix = "[", postfix = "]") { canonical(it) }
            else -> value.toString()
        }
    }
}

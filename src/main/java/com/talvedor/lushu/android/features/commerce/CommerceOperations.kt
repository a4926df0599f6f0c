/*
 * Runs commerce requests idempotently per lane. The first call stores a pending operation holding
 * a fresh request id and payload, and later calls resend that same payload until it is confirmed,
 * cleared or marked conflicting. Storage keys carry the owner, and ensureOwner is checked around
 * each step, so an account switch aborts the flow. execute serializes calls on one instance with a
 * mutex. startNewConfirmedIntent clears only a settled operation, so the next execute creates a
 * new id.
 */
package com.talvedor.lushu.android.features.commerce

import com.talvedor.lushu.android.core.network.UserFacingMessageException
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject

class CommerceOperations(
    private val owner: String,
    private val currentOwner: () -> String?,
    private val storage: CommerceOperationStorage,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {
    private val mutex = Mutex()

    private fun ensureOwner() {
        commerceRequire(currentOwner() == owner, "账号有变化，请返回重新打开")
    }

    // For example, owner "u1" and lane "order" give key "u1:order".
    private fun key(lane: String) = "$owner:$lane"

    fun pending(lane: String): CommercePendingOperation? {
        ensureOwner()
        val operation = storage.read(key(lane))
        if (operation != null) {
            // Rejects a stored record that names another owner or has a malformed id.
            commerceRequire(
                operation.owner == owner && commerceRequestIdValid(operation.requestId)
            )
        }
        return operation
    }

    suspend fun <T> execute(
        lane: String,
        makePayload: (requestId: String) -> JsonObject,
        send: suspend (JsonObject) -> T,
        identity: (T) -> String? = { null },
    ): T {
        // The mutex is per instance; separate instances sharing storage are coordinated only by
        // compareAndSet.
        mutex.withLock {
            ensureOwner()
            val operation =
                pending(lane) ?: run {
                    val requestId = newId()
                    commerceRequire(commerceRequestIdValid(requestId))
                    val created = CommercePendingOperation(owner, requestId, makePayload(requestId))
                    if (storage.compareAndSet(key(lane), null, created)) {
                        created
                    } else {
                        // The insert lost to another writer, so that writer's record is used
                        // instead.
                        pending(lane)
                            ?: throw UserFacingMessageException("提交资料暂时无法安全保存，请稍后重试")
                    }
                }
            // A conflicting operation is never resent; startNewConfirmedIntent must clear it
            // first.
            commerceRequire(!operation.conflict, "资料或订单状态有变化，请先查看本人订单，再重新确认")
            ensureOwner()
            try {
                val result = send(operation.payload)
                ensureOwner()
                // If identity returns null, confirmed is null and the compareAndSet removes the
                // entry. Otherwise it keeps the payload with confirmedId set.
                val confirmed = identity(result)?.let { operation.copy(confirmedId = it) }
                commerceRequire(
                    storage.compareAndSet(key(lane), operation, confirmed) ||
                        storage.read(key(lane)) == confirmed,
                    "操作结果暂时未能记录，请到本人订单查看，勿重复操作",
                )
                return result
            } catch (cancellation: CancellationException) {
                // Cancellation and any other exception apart from CommerceFailure leave the
                // pending operation in place, so a retry resends it.
                throw cancellation
            } catch (failure: CommerceFailure) {
                ensureOwner()
                // These business codes mark the pending operation as conflicting.
                if (failure.businessCode in setOf(23901, 23902, 23903, 23904, 23906, 23907, 23908)) {
                    commerceRequire(
                        storage.compareAndSet(
                            key(lane),
                            operation,
                            operation.copy(conflict = true),
                        ),
                        "状态变化未能记录，请稍后查看本人订单",
                    )
                }
                throw failure
            }
        }
    }

    fun startNewConfirmedIntent(lane: String) {
        ensureOwner()
        val operation = pending(lane) ?: return
        // An operation that is neither confirmed nor conflicting may already have succeeded on the
        // server, so removing it could lead to a duplicate submission.
        commerceRequire(
            operation.confirmedId != null || operation.conflict,
            "上次提交结果还未确认，请先使用原资料恢复",
        )
        commerceRequire(
            storage.compareAndSet(key(lane), operation, null),
            "原提交状态暂时无法更新，请稍后重试",
        )
    }
}

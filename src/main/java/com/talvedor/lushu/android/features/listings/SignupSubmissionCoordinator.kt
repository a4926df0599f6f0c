/*
 * Keeps one pending signup submission per owner and lane in storage under the key "owner:lane", so
 * a retried submit reuses the same requestId and payload. submit saves the intent before sending,
 * sends the payload with requestId added, then saves the returned applyId; once that is saved,
 * later calls return it without sending. After each write and after the network call the owner is
 * checked again, and a changed owner removes the just-written record and fails the call.
 * startAnother clears only a confirmed intent, so the next submit gets a fresh key.
 */
package com.talvedor.lushu.android.features.listings

import com.talvedor.lushu.android.core.network.BackendResponse
import com.talvedor.lushu.android.core.network.UserFacingMessageException
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class SignupSubmissionCoordinator(
    private val storage: SignupIntentStorage,
    private val ownerIsCurrent: (String) -> Boolean,
    private val newKey: () -> String = { UUID.randomUUID().toString() },
) {
    // A record found under the key but holding another owner counts as absent.
    fun current(lane: String, owner: String): SignupIntent? =
        storage.read("$owner:$lane")
            ?.takeIf { it.owner == owner }

    suspend fun submit(
        lane: String,
        owner: String,
        payload: JsonObject,
        send: suspend (JsonObject) -> BackendResponse,
    ): String {
        checkOwner(owner)
        val current = current(lane, owner)
        // The intent is saved before any request, so a retry after a failed or lost send reuses
        // the same requestId.
        val intent = if (current == null) {
            SignupIntent(owner = owner, requestId = newKey(), payload = payload)
                .also {
                    if (!storage.write("$owner:$lane", it)) {
                        throw UserFacingMessageException("资料暂时没有保存好，请稍后重试")
                    }
                }
        } else {
            current
        }
        checkAfterWrite(lane, owner, intent)
        // While an unconfirmed intent exists, a retry with different data is refused, and
        // startAnother will not clear it either.
        if (intent.payload != payload) throw UserFacingMessageException("上次提交结果还未确认，请先使用原资料恢复申请")
        intent.applyId?.let { return it }

        // For example, payload {"name":"A"} with requestId "k1" is sent as
        // {"name":"A","requestId":"k1"}; a requestId already in payload is replaced.
        val response = send(JsonObject(intent.payload + ("requestId" to JsonPrimitive(intent.requestId))))
        // The owner may have changed while the request was suspended.
        checkOwner(owner)
        val applyId = signupApplyId(response.dataOrThrow())
        val saved = intent.copy(applyId = applyId)
        if (!storage.write("$owner:$lane", saved)) {
            throw UserFacingMessageException("申请结果暂时没有保存好，请用原资料重试")
        }
        checkAfterWrite(lane, owner, saved)
        return applyId
    }

    fun startAnother(lane: String, owner: String) {
        checkOwner(owner)
        val intent = current(lane, owner) ?: return
        if (intent.applyId == null) throw UserFacingMessageException("上次提交结果还未确认，请先恢复原申请")
        if (!storage.remove("$owner:$lane", intent)) throw UserFacingMessageException("暂时无法新建申请，请稍后重试")
    }

    // If the owner changed after a write, that record is removed before checkOwner throws.
    private fun checkAfterWrite(lane: String, owner: String, expected: SignupIntent) {
        if (!ownerIsCurrent(owner)) {
            storage.remove("$owner:$lane", expected)
            checkOwner(owner)
        }
    }

    private fun checkOwner(owner: String) {
        if (!ownerIsCurrent(owner)) throw UserFacingMessageException("账号有变化，请重新登录后查看本人预约")
    }
}

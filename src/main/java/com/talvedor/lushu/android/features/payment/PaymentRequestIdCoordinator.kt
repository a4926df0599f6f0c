/*
 * Gives each payment intent a stable request id. A stored non-blank id is reused; otherwise a new
 * UUID is generated and stored before it is returned. After the order is created, the stored id is
 * removed only if it still matches.
 */
package com.talvedor.lushu.android.features.payment

import com.talvedor.lushu.android.core.network.UserFacingMessageException
import java.util.UUID

internal class PaymentRequestIdCoordinator(private val storage: PaymentRequestIdStorage, private val newRequestId: () -> String = { UUID.randomUUID().toString() }) {
    fun forIntent(intentKey: String): String {
        val existing = storage.read(intentKey)?.takeIf(String::isNotBlank)
        if (existing != null) return existing
        val requestId = newRequestId()
        // If storing fails, payment is refused with a retry message instead of going ahead with an
        // id that was never stored.
        if (!storage.write(intentKey, requestId)) throw UserFacingMessageException("暂时无法发起支付，请稍后重试")
        return requestId
    }
    fun markOrderCreated(intentKey: String, requestId: String) {
        storage.removeIfMatches(intentKey, requestId)
    }
}

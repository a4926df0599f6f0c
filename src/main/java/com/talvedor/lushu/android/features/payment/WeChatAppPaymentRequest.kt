/*
 * Builds the JSON request bodies for starting a WeChat app payment for a route or a membership,
 * and for continuing an existing order. Each builder checks its input before writing any field and
 * throws UserFacingMessageException on bad input, so a caller gets either a complete body or a
 * message to show the user.
 */
package com.talvedor.lushu.android.features.payment

import com.talvedor.lushu.android.core.network.UserFacingMessageException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal object WeChatAppPaymentRequest {
    fun route(routeId: Int, requestId: String): JsonObject = buildJsonObject {
        // A zero or negative route id fails the same way as a blank request id, with the same
        // retry message.
        if (routeId <= 0) throw UserFacingMessageException("暂时无法发起支付，请返回后重试")
        if (requestId.isBlank()) throw UserFacingMessageException("暂时无法发起支付，请返回后重试")
        put("requestId", requestId)
        put("productType", "03")
        put("productId", routeId)
        put("quantity", 1)
    }

    fun membership(requestId: String): JsonObject = buildJsonObject {
        if (requestId.isBlank()) throw UserFacingMessageException("暂时无法发起支付，请返回后重试")
        put("requestId", requestId)
        put("productType", "00")
        put("quantity", 1)
    }

    fun continuation(outOrderNo: String): JsonObject = buildJsonObject {
        // Continuation sends only the order number, and only for orders that isWeChatAppOrder
        // accepts.
        if (!isWeChatAppOrder(outOrderNo)) throw UserFacingMessageException("这笔订单不能在这里继续支付")
        put("orderId", outOrderNo)
    }
}

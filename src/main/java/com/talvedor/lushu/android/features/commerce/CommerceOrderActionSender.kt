/*
 * Sends a JSON action payload through the controller's gateway, against the order id captured at
 * construction.
 */
package com.talvedor.lushu.android.features.commerce

import kotlinx.serialization.json.JsonObject

internal class CommerceOrderActionSender(
    private val controller: CommerceController,
    private val fresh: CommerceOrder,
) {
    suspend operator fun invoke(it: JsonObject) {
        controller.gateway.action(fresh.orderId, it)
    }
}

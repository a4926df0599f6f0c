/*
 * Forwards a JSON request body to the gateway's create call and returns its result.
 */
package com.talvedor.lushu.android.features.commerce

import kotlinx.serialization.json.JsonObject

private class SubmitPurchaseOrderCreator(
    private val gateway: CommerceGateway,
) {
    suspend operator fun invoke(it: JsonObject) = gateway.create(it)
}

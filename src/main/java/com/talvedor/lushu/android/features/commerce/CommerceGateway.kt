/*
 * Declares the suspending operations the commerce feature needs for purchase routes, product
 * configurations, shipping addresses, orders, delivery content and order actions, plus a
 * non-suspending active() check. Only the contract is defined here.
 */
package com.talvedor.lushu.android.features.commerce

import kotlinx.serialization.json.JsonObject

interface CommerceGateway {
    fun active(): Boolean

    suspend fun purchaseRoute(productId: Int): CommercePurchaseRoute

    suspend fun configuration(productId: Int): CommerceConfiguration

    suspend fun addresses(): List<CommerceAddressEntry>

    suspend fun createAddress(body: JsonObject): CommerceAddressEntry

    suspend fun editAddress(
        entry: CommerceAddressEntry,
        address: CommerceAddress,
    ): CommerceAddressEntry

    suspend fun defaultAddress(entry: CommerceAddressEntry): CommerceAddressEntry

    suspend fun deleteAddress(entry: CommerceAddressEntry)

    suspend fun create(body: JsonObject): CommerceOrder

    /**
     * The defaults of limit 20 and a null state let callers pass just the page number.
     */
    suspend fun orders(
        page: Int,
        limit: Int = 20,
        state: String? = null,
    ): CommercePage

    suspend fun order(orderId: String): CommerceOrder

    suspend fun delivery(orderId: String): CommerceDelivery

    suspend fun action(
        orderId: String,
        body: JsonObject,
    )
}

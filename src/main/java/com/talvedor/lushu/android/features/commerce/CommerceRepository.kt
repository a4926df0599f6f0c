/*
 * Wraps the commerce backend calls (purchase routes, product configuration, orders, order actions,
 * delivery and addresses) for a single signed-in account. Every request goes through call, which
 * pins the token read when the repository was built and rechecks that it still matches the live
 * token both before the request and after the response. Each result is then turned into a domain
 * object by CommerceMapper and checked against what was asked for, such as the same order id,
 * product id or address id.
 */
package com.talvedor.lushu.android.features.commerce

import android.content.Context
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.BackendResponse
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.PtlsApiService
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * capturedToken defaults to whatever currentToken returns at construction, so a repository
 * instance stays tied to that one account for its whole life.
 */
internal class CommerceRepository(
    context: Context,
    private val service: PtlsApiService = ApiClient.mutationService(context),
    private val currentToken: () -> String? = { TokenStore.shared(context).readToken() },
    private val capturedToken: String? = currentToken(),
) : CommerceGateway {
    // False as soon as the stored token differs from the captured one, for example after logout
    // (value becomes null) or a switch to another account. Two nulls count as equal.
    override fun active(): Boolean = currentToken() == capturedToken

    private fun requireActive(privateRead: Boolean = true) {
        commerceRequire(active(), "账号有变化，请返回重新打开")
        // Public reads pass privateRead = false, so they may run with no captured token at all;
        // private calls also need a non-blank one.
        if (privateRead) commerceRequire(!capturedToken.isNullOrBlank(), "请先登录后再操作")
    }

    private suspend fun call(
        privateRead: Boolean = true,
        recoverRead: Boolean = false,
        block: suspend (ExplicitAuthToken) -> BackendResponse,
    ): JsonElement {
        requireActive(privateRead)
        // Nested so that recoverCommerceRead can run it. Every run repeats the account check
        // before sending and after receiving.
        suspend fun attempt(): JsonElement {
            requireActive(privateRead)
            // The captured token is always sent, never a newer live one, so a request cannot go
            // out under an account the caller did not start with.
            val token = ExplicitAuthToken(capturedToken.orEmpty())
            val response = block(token)
            // The account must still be the same once the response arrives.
            requireActive(privateRead)
            return response.commerceData()
        }
        return if (recoverRead) recoverCommerceRead { attempt() } else attempt()
    }

    override suspend fun purchaseRoute(productId: Int): CommercePurchaseRoute {
        commerceRequire(productId > 0)
        // Product lookups are public, so they run without a login.
        val data = call(privateRead = false, recoverRead = true) {
            service.commercePurchaseRoute(productId, it)
        }
        return CommerceMapper.purchaseRoute(data, productId)
    }

    override suspend fun configuration(productId: Int): CommerceConfiguration {
        commerceRequire(productId > 0)
        val data = call(privateRead = false, recoverRead = true) {
            service.commerceProduct(productId, it)
        }
        val configuration = CommerceMapper.configuration(data)
        // A product that is returned but disabled, or one that does not match the requested
        // product, is treated as unavailable.
        commerceRequire(configuration.productId == productId && configuration.enabled, "该商品暂不可购买")
        return configuration
    }

    override suspend fun create(body: JsonObject): CommerceOrder {
        val data = call {
            service.commerceCreate(body, it)
        }
        val order = CommerceMapper.order(data)
        // The payload is rebuilt from the returned order with enabled forced to true, so that it
        // can be compared field by field with the submitted body.
        val enabledPurchase = order.purchase.copy(
            configuration = order.purchase.configuration.copy(enabled = true),
        )
        // The body must carry a primitive requestId. If it is missing, the !! fails before any
        // comparison is made.
        val requestId = body["requestId"]!!.jsonPrimitive.content
        commerceRequire(
            enabledPurchase.payload(requestId) == body,
            "订单与提交资料未能对应，请到本人订单查看，勿重复下单",
        )
        return order
    }

    override suspend fun orders(page: Int, limit: Int, state: String?): CommercePage {
        // Bounds are checked locally, so page 0, page 10001 or limit 101 never reach the network.
        commerceRequire(page in 1..10_000 && limit in 1..100)
        return CommerceMapper.page(call(recoverRead = true) {
            service.commerceOrders(page, limit, state.orEmpty(), it)
        }, page, limit)
    }

    override suspend fun order(orderId: String): CommerceOrder {
        commerceRequire(isCommerceOrderId(orderId))
        val order = CommerceMapper.order(call(recoverRead = true) { service.commerceOrder(orderId, it) })
        commerceRequire(order.orderId == orderId)
        return order
    }

    override suspend fun action(orderId: String, body: JsonObject) {
        commerceRequire(isCommerceOrderId(orderId))
        val data = call { service.commerceAction(orderId, body, it) }
        // The action counts as accepted only if the reply echoes this orderId and a string
        // revision that passes isCommerceRevision.
        val accepted = data as? JsonObject
        commerceRequire(
            accepted?.get("orderId") == JsonPrimitive(orderId) &&
                accepted?.get("revision")?.jsonPrimitive
                    ?.let { revision -> revision.isString && isCommerceRevision(revision.content) } == true,
        )
    }

    override suspend fun delivery(orderId: String): CommerceDelivery {
        commerceRequire(isCommerceOrderId(orderId))
        return CommerceMapper.delivery(call(recoverRead = true) {
            service.commerceDelivery(orderId, it)
        }, orderId)
    }

    override suspend fun addresses(): List<CommerceAddressEntry> =
        CommerceMapper.addresses(call(recoverRead = true) { service.commerceAddresses(it) })

    override suspend fun createAddress(body: JsonObject): CommerceAddressEntry =
        CommerceMapper.addressEntry(call {
            service.commerceCreateAddress(body, it)
        })

    override suspend fun editAddress(
        entry: CommerceAddressEntry,
        address: CommerceAddress,
    ): CommerceAddressEntry =
        CommerceMapper.addressEntry(call {
            service.commerceEditAddress(entry.addressId, buildJsonObject {
                put("revision", entry.revision)
                put("address", address.normalized().json())
            }, it)
        }).also {
            // The address is normalized both when it is sent and when the reply is compared, so
            // formatting differences do not fail the check.
            commerceRequire(it.addressId == entry.addressId && it.address == address.normalized())
        }

    override suspend fun deleteAddress(entry: CommerceAddressEntry) {
        // The response data is not inspected. Success depends only on call completing.
        call {
            service.commerceDeleteAddress(entry.addressId, buildJsonObject {
                put("revision", entry.revision)
            }, it)
        }
    }

    override suspend fun defaultAddress(entry: CommerceAddressEntry): CommerceAddressEntry =
        CommerceMapper.addressEntry(call {
            service.commerceDefaultAddress(entry.addressId, buildJsonObject {
                put("revision", entry.revision)
            }, it)
        }).also {
            // The returned entry must be the same address and must now be flagged as the default.
            commerceRequire(
                it.addressId == entry.addressId && it.defaultAddress,
            )
        }
}

/*
 * Wraps the benefits backend behind BenefitGateway, binding each repository instance to the
 * sign-in token it saw when built. Every request goes through call and attempt. These check the
 * session before and after the request, turn a nonzero response code into BenefitFailure, and
 * return the JSON data, or JsonNull when there is none. Reads are wrapped in recoverCommerceRead,
 * while mutations are sent once. Each result is mapped by BenefitMapper and then checked with
 * commerceRequire against the id or body fields the caller passed, so a reply about a different
 * product, claim or order raises instead of being returned.
 */
package com.talvedor.lushu.android.features.benefits

import android.content.Context

import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.BackendResponse
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.PtlsApiService
import com.talvedor.lushu.android.features.commerce.commerceRequire
import com.talvedor.lushu.android.features.commerce.isCommerceOrderId
import com.talvedor.lushu.android.features.commerce.isCommerceRevision
import com.talvedor.lushu.android.features.commerce.recoverCommerceRead
import com.talvedor.lushu.android.features.listings.ListingDetailMapper
import com.talvedor.lushu.android.features.listings.ListingItem
import com.talvedor.lushu.android.features.listings.ListingKind

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * The token default is evaluated once at construction from currentToken, so the instance stays
 * tied to that account and a new one is needed after the stored token changes.
 */
internal class BenefitRepository(
    context: Context,
    private val service: PtlsApiService = ApiClient.mutationService(context),
    private val currentToken: () -> String? = { TokenStore.shared(context).readToken() },
    private val token: String? = currentToken(),
) : BenefitGateway {
    override val signedIn: Boolean
        get() = !token.isNullOrBlank()

    // True while the stored token still equals the captured one; the comparison is null-safe, so a
    // signed-out instance stays active while nothing is stored.
    override fun active(): Boolean = currentToken() == token

    // The active check runs first, so an account switch is reported ahead of a missing sign-in;
    // required=false skips only the sign-in check.
    private fun check(required: Boolean) {
        commerceRequire(active(), "账号有变化，请重新打开")
        commerceRequire(!required || signedIn, "请先登录")
    }

    private suspend fun attempt(
        required: Boolean,
        block: suspend (ExplicitAuthToken) -> BackendResponse,
    ): JsonElement {
        check(required)
        // Calls that do not need sign-in send an empty token even when one is held; for required
        // calls, a null or blank token has already failed check.
        val response = block(ExplicitAuthToken(if (required) token.orEmpty() else ""))
        // Re-checking after the suspend point discards a response that arrives after the account
        // changed mid-request.
        check(required)
        if (response.code != 0) throw BenefitFailure(response.code)
        // A successful reply with no data becomes JsonNull, which latestClaim reads as having no
        // claim.
        return response.data ?: JsonNull
    }

    private suspend fun call(
        required: Boolean = true,
        mutation: Boolean = false,
        block: suspend (ExplicitAuthToken) -> BackendResponse,
    ): JsonElement {
        if (mutation) return attempt(required, block)
        // Reads may be recovered; mutations are sent exactly once.
        return recoverCommerceRead { attempt(required, block) }
    }

    private fun productId(id: Int) = commerceRequire(id > 0)

    private fun orderId(id: String) = commerceRequire(isCommerceOrderId(id))

    // Example: page 0 or 10_001 fails here before any request; every paged call below asks for 20
    // items per page.
    private fun pageNumber(page: Int) = commerceRequire(page in 1..10_000)

    override suspend fun products(
        page: Int,
        category: BenefitCategory?,
    ): BenefitPage<BenefitProduct> {
        pageNumber(page)
        return BenefitMapper.page(
            call(required = false) { service.benefitProducts(page, 20, category?.name.orEmpty(), it) },
            page,
            20,
            BenefitMapper::product,
        )
    }

    // The ids are fetched in list order with one unauthenticated request each and without
    // recoverCommerceRead; any unsuccessful response aborts the whole list with that response's
    // display message.
    override suspend fun displayProducts(): List<ListingItem> = listOf(12, 7).map { id ->
        check(false)
        val response = service.partnersInfo(id.toLong(), ExplicitAuthToken(""))
        check(false)
        commerceRequire(response.isSuccess, response.displayMessage)
        val detail = ListingDetailMapper.map(response.data, ListingKind.Benefit)
        ListingItem(id.toString(), detail.title, detail.subtitle, detail.coverURL, null)
    }

    override suspend fun product(id: Int): BenefitProduct {
        productId(id)
        val product = BenefitMapper.product(
            call(required = false) { service.benefitProduct(id, it) },
        )
        // The mapped product must carry the requested id, e.g. asking for 5 and getting 6 raises.
        commerceRequire(product.id == id)
        return product
    }

    override suspend fun eligibility(id: Int): BenefitEligibility {
        productId(id)
        val eligibility = BenefitMapper.eligibility(
            call(required = true) { service.benefitEligibility(id, it) },
        )
        // An eligibility with no latest claim passes; a latest claim naming another product is
        // rejected.
        commerceRequire(eligibility.latestClaim?.productId?.let { it == id } ?: true)
        return eligibility
    }

    override suspend fun latestClaim(productId: Int): BenefitClaim? {
        this.productId(productId)
        // JsonNull from attempt short-circuits to a null result instead of reaching the mapper.
        return call(required = true) { service.benefitLatestClaim(productId, it) }
            .takeUnless { it is JsonNull }
            ?.let(BenefitMapper::claim)
            ?.also { commerceRequire(it.productId == productId) }
    }

    override suspend fun claim(id: String): BenefitClaim {
        requireClaimId(id)
        val claim = BenefitMapper.claim(call(required = true) { service.benefitClaim(id, it) })
        commerceRequire(claim.id == id)
        return claim
    }

    override suspend fun claims(page: Int): BenefitPage<BenefitClaim> {
        pageNumber(page)
        return BenefitMapper.page(
            call(required = true) { service.benefitClaims(page, 20, it) },
            page,
            20,
            BenefitMapper::claim,
        )
    }

    override suspend fun createClaim(
        productId: Int,
        body: JsonObject,
    ): BenefitClaim {
        this.productId(productId)
        val claim = BenefitMapper.claim(
            call(required = true, mutation = true) { service.benefitCreateClaim(productId, body, it) },
        )
        commerceRequire(claim.productId == productId)
        return claim
    }

    override suspend fun access(claim: BenefitClaim): BenefitAccess {
        requireClaimId(claim.id)
        // A claim whose canAccess is false is refused locally, and no request is sent.
        commerceRequire(claim.canAccess)
        return BenefitMapper.access(
            call(required = true) { service.benefitAccess(claim.id, it) },
            claim,
        )
    }

    override suspend fun orders(page: Int): BenefitPage<BenefitOrder> {
        pageNumber(page)
        return BenefitMapper.page(
            call(required = true) { service.benefitOrders(page, 20, it) },
            page,
            20,
            BenefitMapper::order,
        )
    }

    override suspend fun order(id: String): BenefitOrder {
        orderId(id)
        val order = BenefitMapper.order(call(required = true) { service.benefitOrder(id, it) })
        commerceRequire(order.id == id)
        return order
    }

    override suspend fun createOrder(body: JsonObject): BenefitOrder {
        val order = BenefitMapper.order(
            call(required = true, mutation = true) { service.benefitCreateOrder(body, it) },
        )
        val purchase = order.order.purchase
        // This runs after the create request has succeeded, so a mismatch raises while the order
        // already exists on the backend; every listed body field must equal its counterpart in the
        // returned purchase, e.g. body quantity 2 against order quantity 1 fails.
        commerceRequire(
            body["productId"] == JsonPrimitive(purchase.configuration.productId) &&
                body["purchaseRevision"] == JsonPrimitive(purchase.configuration.revision) &&
                body["skuId"] == JsonPrimitive(purchase.sku?.skuId) &&
                body["quantity"] == JsonPrimitive(purchase.quantity) &&
                body["shipping"] == (purchase.shipping?.json() ?: JsonNull),
            "订单与提交资料未能对应，请到我的订单查看，勿重复下单",
        )
        return order
    }

    override suspend fun action(
        id: String,
        body: JsonObject,
    ) {
        orderId(id)
        // A result that is not a JSON object becomes null and then fails the check below.
        val result = call(required = true, mutation = true) { service.benefitAction(id, body, it) }
            as? JsonObject
        commerceRequire(
            result?.get("orderId") == JsonPrimitive(id) &&
                result?.get("revision")?.jsonPrimitive?.let {
                    it.isString && isCommerceRevision(it.content)
                } == true,
        )
    }

    override suspend fun delivery(order: BenefitOrder): BenefitDelivery {
        orderId(order.id)
        // Delivery is refused locally unless the order allows reading it.
        commerceRequire(order.canReadDelivery)
        return BenefitMapper.delivery(
            call(required = true) { service.benefitDelivery(order.id, it) },
            order,
        )
    }
}

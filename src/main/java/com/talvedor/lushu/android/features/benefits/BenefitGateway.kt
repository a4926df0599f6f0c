/*
 * Declares the suspend operations for the benefits feature: catalog listing and detail,
 * eligibility, claims, orders, delivery, actions and partner access. List calls are paged and
 * default to page 1. displayProducts returns an empty list unless an implementation overrides it.
 * delivery and access take an already-loaded order or claim rather than an id.
 */
package com.talvedor.lushu.android.features.benefits

import com.talvedor.lushu.android.features.listings.ListingItem
import kotlinx.serialization.json.JsonObject

interface BenefitGateway {
    val signedIn: Boolean
    fun active(): Boolean
    suspend fun products(page: Int = 1, category: BenefitCategory? = null): BenefitPage<BenefitProduct>
    suspend fun displayProducts(): List<ListingItem> = emptyList()
    suspend fun product(id: Int): BenefitProduct
    suspend fun eligibility(id: Int): BenefitEligibility
    suspend fun createClaim(productId: Int, body: JsonObject): BenefitClaim
    suspend fun latestClaim(productId: Int): BenefitClaim?
    suspend fun claims(page: Int = 1): BenefitPage<BenefitClaim>
    suspend fun claim(id: String): BenefitClaim
    suspend fun createOrder(body: JsonObject): BenefitOrder
    suspend fun orders(page: Int = 1): BenefitPage<BenefitOrder>
    suspend fun order(id: String): BenefitOrder
    suspend fun delivery(order: BenefitOrder): BenefitDelivery
    suspend fun action(id: String, body: JsonObject)
    suspend fun access(claim: BenefitClaim): BenefitAccess
}

package com.talvedor.lushu.android.features.benefits

import com.talvedor.lushu.android.features.listings.ListingItem
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class BenefitControllerTest {
    private val policy = BenefitPolicy(BenefitCategory.MEMBER_BENEFIT, BenefitMethod.CODE, null, emptyList(), emptyList(), null, null)
    /**
     * Products differ only in id and title, so the catalog tests compare ids.
     */
    private fun product(id: Int) = BenefitProduct(id, "p$id", "", null, "1", policy, "", 0, false, false, null, null, emptyList(), 99)

    /** Two pages of products, the second repeating an item of the first; display benefits fail. */
    private class Catalog(val pages: Map<Int, List<BenefitProduct>>) : BenefitGateway {
        var active = true
        override val signedIn = false
        override fun active() = active
        // getValue throws for any page other than 1 or 2.
        override suspend fun products(page: Int, category: BenefitCategory?) = BenefitPage(pages.getValue(page), page, 2, 3)
        override suspend fun displayProducts(): List<ListingItem> = throw IllegalStateException("down")
        override suspend fun product(id: Int): BenefitProduct = throw BenefitFailure(23908)
        override suspend fun eligibility(id: Int): BenefitEligibility = TODO()
        override suspend fun createClaim(productId: Int, body: JsonObject): BenefitClaim = TODO()
        override suspend fun latestClaim(productId: Int): BenefitClaim? = TODO()
        override suspend fun claims(page: Int): BenefitPage<BenefitClaim> = TODO()
        override suspend fun claim(id: String): BenefitClaim = TODO()
        override suspend fun createOrder(body: JsonObject): BenefitOrder = TODO()
        override suspend fun orders(page: Int): BenefitPage<BenefitOrder> = TODO()
        override suspend fun order(id: String): BenefitOrder = TODO()
        override suspend fun delivery(order: BenefitOrder): BenefitDelivery = TODO()
        override suspend fun action(id: String, body: JsonObject) = TODO()
        override suspend fun access(claim: BenefitClaim): BenefitAccess = TODO()
    }

    /**
     * Page 2 repeats product 2, which tests that appending drops it.
     */
    private val gateway = Catalog(mapOf(1 to listOf(product(1), product(2)), 2 to listOf(product(2), product(3))))
    /**
     * The operations argument errors if called, so these tests pass only if the controller never
     * uses it.
     */
    private val controller = BenefitController(gateway, { error("no operations") }, TestScope(UnconfinedTestDispatcher()))

    @Test
    fun catalogPagesAppendOnceEachAndDisplayFailureStaysApart() {
        // Page 1 loads while the display failure goes to displayError, leaving the main error
        // null.
        controller.requestCatalog()
        assertEquals(listOf(1, 2), controller.state.value.products.map { it.id })
        assertNotNull(controller.state.value.displayError)
        assertNull(controller.state.value.error)
        // Appending page 2 drops the repeated 2, giving 1, 2, 3. No more pages are expected after
        // page 2.
        controller.requestCatalog(append = true)
        assertEquals(listOf(1, 2, 3), controller.state.value.products.map { it.id })
        assertFalse(controller.state.value.productsMore)
    }

    @Test
    fun aFailedLoadReportsItsMessageAndStopsLoading() {
        // product(5) throws BenefitFailure(23908), so its message must land in state.error with
        // loading cleared.
        controller.loadProduct(5)
        assertEquals(BenefitFailure(23908).message, controller.state.value.error)
        assertFalse(controller.state.value.loading)
        // Once the account changed nothing more is written.
        gateway.active = false
        // With the gateway inactive, the catalog request must leave products empty.
        controller.requestCatalog()
        assertEquals(emptyList<BenefitProduct>(), controller.state.value.products)
    }
}

/*
 * Loads one page of the benefit catalog into controller state, either restarting from page 1 or
 * appending the next page. On a fresh load it then fetches display products in a separate step. A
 * failure of the catalog request propagates to the caller, while a display-products failure is
 * stored as an error in state.
 */
package com.talvedor.lushu.android.features.benefits

import com.talvedor.lushu.android.core.network.userVisibleMessage
import java.util.concurrent.CancellationException

internal suspend fun BenefitController.loadCatalog(append: Boolean) {
    // When appending, the stored page plus one is requested (page 3 already loaded means page 4 is
    // fetched); otherwise loading restarts at page 1.
    val nextPage = if (append) state.value.productsPage + 1 else 1
    val response = gateway.products(nextPage)
    update {
        val products = if (append) it.products + response.list else response.list
        // distinctBy keeps the first occurrence, so an id repeated on a later page keeps its
        // earlier position.
        val unique = products.distinctBy(BenefitProduct::id)
        it.copy(products = unique, productsPage = nextPage, productsMore = response.hasMore)
    }
    if (!append) {
        // A failure here only affects the display products, the catalog page is already shown.
        try {
            val banners = gateway.displayProducts()
            update { it.copy(displayProducts = banners, displayError = null) }
        } catch (cancelled: CancellationException) {
            // Rethrown before the generic catch so cancellation is not stored as a display error.
            throw cancelled
        } catch (failure: Exception) {
            update { it.copy(displayError = failure.userVisibleMessage("展示福利暂未加载，请刷新后重试")) }
        }
    }
}

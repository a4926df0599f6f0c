/*
 * Invoking it passes the captured product's id to onProduct.
 */
package com.talvedor.lushu.android.features.benefits

import kotlin.Unit

internal class ProductClickActionB(
    private val onProduct: (Int) -> Unit,
    private val product: BenefitProduct,
) : () -> Unit {
    override fun invoke() {
        onProduct(product.id)
    }
}

/*
 * Click handler that reports its product's id to onProduct whenever invoked.
 */
package com.talvedor.lushu.android.features.benefits

import kotlin.Unit

internal class ProductClickActionA(
    private val onProduct: (Int) -> Unit,
    private val product: BenefitProduct,
) : () -> Unit {
    override fun invoke() {
        onProduct(product.id)
    }
}

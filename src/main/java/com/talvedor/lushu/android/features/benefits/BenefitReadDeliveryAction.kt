/*
 * Zero-argument action that calls controller.readDelivery when invoked.
 */
package com.talvedor.lushu.android.features.benefits

private class BenefitReadDeliveryAction(private val controller: BenefitController) : () -> Unit {
    override fun invoke() = controller.readDelivery()
}

/*
 * Function object that calls onPrimary with the captured order's id when invoked.
 */
package com.talvedor.lushu.android.features.benefits

private class BenefitOrderPrimaryAction(
    private val onPrimary: (String) -> Unit,
    private val order: BenefitOrder
) : () -> Unit {
    override fun invoke() {
        onPrimary(order.id)
    }
}

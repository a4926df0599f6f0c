/*
 * Function object that calls onRecord with the captured order's id when invoked.
 */
package com.talvedor.lushu.android.features.benefits

private class BenefitOrderRecordAction(
    private val onRecord: (String) -> Unit,
    private val order: BenefitOrder
) : () -> Unit {
    override fun invoke() {
        onRecord(order.id)
    }
}

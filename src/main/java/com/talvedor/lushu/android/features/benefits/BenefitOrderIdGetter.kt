/*
 * Maps a benefit order to its id, usable wherever a key function is expected.
 */
package com.talvedor.lushu.android.features.benefits

private object BenefitOrderIdGetter : (BenefitOrder) -> String {
    override fun invoke(order: BenefitOrder): String = order.id
}

/*
 * One delivered item, whose code and result may be null.
 */
package com.talvedor.lushu.android.features.benefits

data class BenefitDeliveryItem(
    val code: String?,
    val result: String?,
    val instructions: String,
) {
    /**
     * toString hides the code, result and instructions.
     */
    override fun toString(): String = "BenefitDeliveryItem(redacted)"
}

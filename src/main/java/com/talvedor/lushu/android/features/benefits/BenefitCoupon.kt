/*
 * Plain value holding a coupon amount, a partner name and two validity strings.
 */
package com.talvedor.lushu.android.features.benefits

data class BenefitCoupon(
    val amount: Int,
    val partnerName: String,
    val validFrom: String,
    val validUntil: String,
)

/*
 * Holds one benefit product as listed and sold, and derives a display price label from its policy.
 * Paid products show their minimum amount, coupon products show the coupon amount, and the
 * remaining products get free-for-member wording chosen by method.
 */
package com.talvedor.lushu.android.features.benefits

import com.talvedor.lushu.android.features.commerce.CommerceSku

data class BenefitProduct(
    val id: Int,
    val title: String,
    val subtitle: String,
    val cover: String?,
    val revision: String,
    val policy: BenefitPolicy,
    val eligibility: String,
    val minimumAmount: Int,
    val fromPrice: Boolean,
    val shippingIncluded: Boolean,
    val purchaseRevision: String?,
    val terms: String?,
    val skus: List<CommerceSku>,
    val maxQuantityPerOrder: Int,
    val purchaseNotes: String? = null,
    val detailImages: List<String> = emptyList(),
    val usesDetailImageSlices: Boolean = false,
    val fallbackDetailImage: String? = null,
    val tag: String? = null,
) {
    val priceLabel: String
        get() = when {
            // Paid is checked before coupon and method. With fromPrice the 起 suffix is appended,
            // so a minimum of 990 shows as benefitAmount(990) followed by " 起".
            policy.paid -> "${benefitAmount(minimumAmount.toLong())}${if (fromPrice) " 起" else ""}"
            policy.coupon != null -> "${benefitAmount(policy.coupon.amount.toLong())} 优惠券"
            policy.method == BenefitMethod.HUAZHU -> "会员免费"
            else -> "永久会员免费"
        }
}

/*
 * Describes how a benefit is fulfilled and which fields it requires; the flags read its category,
 * method and fields.
 */
package com.talvedor.lushu.android.features.benefits

data class BenefitPolicy(
    val category: BenefitCategory,
    val method: BenefitMethod,
    val perUserLimit: Int?,
    val requiredFields: List<BenefitField>,
    val usageSteps: List<String>,
    val coupon: BenefitCoupon?,
    val identityPurpose: String?
) {
    /**
     * Every category except MEMBER_BENEFIT counts as paid.
     */
    val paid: Boolean get() = category != BenefitCategory.MEMBER_BENEFIT
    val identityRequired: Boolean get() = BenefitField.ID_CARD in requiredFields
    val existingFlow: Boolean get() = method in setOf(BenefitMethod.HUAZHU, BenefitMethod.ROUTE_GIFT)
}

/*
 * Arguments for opening a benefit signup, with an optional product selection.
 */
package com.talvedor.lushu.android.features.listings

data class BenefitSignupLaunch(
    val benefitId: Long,
    val benefitTitle: String,
    val selection: BenefitProductSelection? = null,
)

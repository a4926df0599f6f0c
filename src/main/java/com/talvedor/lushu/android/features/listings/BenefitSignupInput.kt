/*
 * Raw signup form values, which BenefitSignupContract validates, trims and turns into a request
 * body.
 */
package com.talvedor.lushu.android.features.listings

data class BenefitSignupInput(
    val benefitId: Long,
    val benefitTitle: String,
    val name: String,
    val phone: String,
    val address: String,
    val remark: String,
    val quantity: Int = 1,
)

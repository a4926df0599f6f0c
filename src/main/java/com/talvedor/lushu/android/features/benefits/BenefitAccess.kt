/*
 * Holds the details for using a claimed benefit; toString shows none of its fields.
 */
package com.talvedor.lushu.android.features.benefits

data class BenefitAccess(
    val claimId: String,
    val partnerUrl: String?,
    val code: String?,
    val instructions: String
) {
    override fun toString(): String = "BenefitAccess(redacted)"
}

/*
 * The three results of checking a benefit payment, produced by benefitPaymentOutcome.
 */
package com.talvedor.lushu.android.features.benefits

enum class BenefitPaymentOutcome {
    SUCCESS,
    CONTINUE_ORIGINAL,
    CHECK_REQUIRED
}

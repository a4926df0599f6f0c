/*
 * Maps a payment verification and a benefit order to one of three outcomes, defaulting to
 * CHECK_REQUIRED.
 */
package com.talvedor.lushu.android.features.benefits

import com.talvedor.lushu.android.features.payment.WeChatPayOrderStatus
import com.talvedor.lushu.android.features.payment.WeChatPayVerification
import com.talvedor.lushu.android.features.payment.requireCommercePaymentBinding

fun benefitPaymentOutcome(
    verification: WeChatPayVerification?,
    order: BenefitOrder
): BenefitPaymentOutcome {
    if (verification == null) return BenefitPaymentOutcome.CHECK_REQUIRED
    // runCatching catches any exception thrown by the binding check, and getOrDefault turns it
    // into CHECK_REQUIRED.
    return runCatching {
        requireCommercePaymentBinding(verification, order.order)
    }.map {
        when {
            // SUCCESS needs a PAID verification, a SUCCEEDED fulfilment in any letter case, the
            // order's own paid check, and a state past payment. A paid verification on an order
            // still awaiting payment falls through to CHECK_REQUIRED.
            verification.status == WeChatPayOrderStatus.PAID &&
                verification.fulfillmentStatus.equals("SUCCEEDED", ignoreCase = true) &&
                order.paid &&
                order.state !in setOf(
                    BenefitOrderState.AWAITING_PAYMENT,
                    BenefitOrderState.CANCELLED,
                    BenefitOrderState.UNKNOWN
                ) -> BenefitPaymentOutcome.SUCCESS
            verification.status == WeChatPayOrderStatus.UNPAID &&
                order.canPay -> BenefitPaymentOutcome.CONTINUE_ORIGINAL
            else -> BenefitPaymentOutcome.CHECK_REQUIRED
        }
    }.getOrDefault(BenefitPaymentOutcome.CHECK_REQUIRED)
}

/*
 * Holds the launch parameters, verification and order for one payment confirmation, and its
 * toString prints none of them.
 */
package com.talvedor.lushu.android.features.payment

import com.talvedor.lushu.android.features.commerce.CommerceOrder

data class CommercePaymentConfirmation(
    val params: WeChatPayLaunchParams,
    val verification: WeChatPayVerification,
    val order: CommerceOrder
) {
    override fun toString(): String = "CommercePaymentConfirmation(redacted)"
}

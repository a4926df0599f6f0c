/*
 * Bundles launch parameters and server verification for a reservation payment, and derives display
 * values from the verification.
 */
package com.talvedor.lushu.android.features.payment

data class ReservationPaymentConfirmation(
    val params: WeChatPayLaunchParams,
    val verification: WeChatPayVerification,
    val title: String = "",
) {
    val isActivity: Boolean get() = verification.productType == "02"

    val amountText: String
        get() {
            // A missing amount shows as ¥0.00; 1205 fen gives yuan 12 and cents "05", so ¥12.05.
            val fen = verification.totalAmountFen ?: 0L
            val yuan = fen / 100L
            val cents = (fen % 100L).toString().padStart(2, '0')
            return "¥$yuan.$cents"
        }
}

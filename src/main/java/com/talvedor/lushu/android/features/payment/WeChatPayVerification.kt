/*
 * Result of verifying one WeChat Pay order: the order number, status and message are required,
 * while product, amount and fulfillment details are optional.
 */
package com.talvedor.lushu.android.features.payment

data class WeChatPayVerification(
    val outOrderNo: String,
    val status: WeChatPayOrderStatus,
    val message: String,
    val fulfillmentStatus: String? = null,
    val productType: String? = null,
    val productId: String? = null,
    val quantity: Int? = null,
    val totalAmountFen: Long? = null,
    val reservationPayStatus: String? = null,
    val commerceIntentionConfirmed: Boolean = false,
    val commerceFullPriceConfirmed: Boolean = false,
    val benefitV2: Boolean = false,
)

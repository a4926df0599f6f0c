/*
 * Carries the order number plus the fields that WeChatPayService copies one by one into the SDK's
 * PayReq.
 */
package com.talvedor.lushu.android.features.payment

data class WeChatPayLaunchParams(
    val outOrderNo: String,
    val appId: String,
    val partnerId: String,
    val prepayId: String,
    val packageValue: String,
    val nonceStr: String,
    val timeStamp: String,
    val sign: String,
)

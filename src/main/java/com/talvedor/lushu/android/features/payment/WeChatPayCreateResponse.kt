/*
 * Outcome of creating an order: launch parameters when it is still unpaid, or just the order
 * number when it is already paid.
 */
package com.talvedor.lushu.android.features.payment

sealed interface WeChatPayCreateResponse {
    data class Unpaid(val params: WeChatPayLaunchParams) : WeChatPayCreateResponse
    data class Paid(val outOrderNo: String) : WeChatPayCreateResponse
}

/*
 * Lists the states a WeChat payment order can be in.
 */
package com.talvedor.lushu.android.features.payment

enum class WeChatPayOrderStatus {
    PAID,
    UNPAID,
    CLOSED,
    REVIEW_REQUIRED,
    REFUNDED,
    UNKNOWN,
}

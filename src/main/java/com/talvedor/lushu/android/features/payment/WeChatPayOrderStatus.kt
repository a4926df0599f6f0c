package com.talvedor.lushu.android.features.payment

internal enum class WeChatPayOrderStatus {
    PAID,
    UNPAID,
    CLOSED,
    REVIEW_REQUIRED,
    REFUNDED,
    UNKNOWN,
}

/*
 * Wire status codes for app-pay orders, matching the labels in appPayStatusText.
 */
package com.talvedor.lushu.android.features.profile

internal object AppPayOrderStatus {
    const val UNPAID = "0"
    const val PAID = "1"
    const val FAILED = "2"
    const val CANCELLED = "3"
    const val REVIEWING = "4"
    const val REFUNDED = "5"
}

/*
 * Exception that keeps a numeric code alongside its message when a payment query is rejected.
 */
package com.talvedor.lushu.android.features.payment

internal class WeChatPayQueryRejected(
    val code: Int,
    message: String,
) : IllegalStateException(message)

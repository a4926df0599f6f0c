/*
 * Per-intent request id storage: write reports success, and removal only happens when the stored
 * id matches.
 */
package com.talvedor.lushu.android.features.payment

internal interface PaymentRequestIdStorage {
    fun read(intentKey: String): String?
    fun write(intentKey: String, requestId: String): Boolean
    fun removeIfMatches(intentKey: String, requestId: String)
}

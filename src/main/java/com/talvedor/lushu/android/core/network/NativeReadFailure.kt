/*
 * Details of a failed read; code, retryable flag and request id may be null.
 */
package com.talvedor.lushu.android.core.network

data class NativeReadFailure(
    val code: Int?,
    val message: String,
    val retryable: Boolean?,
    val requestId: String?,
)

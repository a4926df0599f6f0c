/*
 * Plain value holding received, accepted, duplicate and rejected counts for a batch of usage
 * events, alongside their ids, names and page paths.
 */
package com.talvedor.lushu.android.core.analytics

data class UsageDeliveryReceipt(
    val eventIds: List<String>,
    val received: Int,
    val accepted: Int,
    val duplicate: Int,
    val rejected: Int,
    val eventNames: List<String>,
    val pagePaths: List<String>
)

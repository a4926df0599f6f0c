/*
 * Holds one outgoing batch's credential, JSON body and the event IDs needed to acknowledge it.
 */
package com.talvedor.lushu.android.core.analytics

import kotlinx.serialization.json.JsonObject

internal class UsageAnalyticsBatch(
    val credential: String?,
    val eventIds: List<String>,
    val body: JsonObject,
)

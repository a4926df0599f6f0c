/*
 * Serializable pending signup intent: owner, request id, JSON payload and an optional apply id.
 */
package com.talvedor.lushu.android.features.listings

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class SignupIntent(
    val owner: String,
    val requestId: String,
    val payload: JsonObject,
    val applyId: String? = null,
)

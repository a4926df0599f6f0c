/*
 * Serializable record of one commerce request keyed by owner and requestId, with an optional
 * confirmedId and conflict flag; toString hides every field.
 */
package com.talvedor.lushu.android.features.commerce

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class CommercePendingOperation(
    val owner: String,
    val requestId: String,
    val payload: JsonObject,
    val confirmedId: String? = null,
    val conflict: Boolean = false,
) {
    override fun toString(): String = "CommercePendingOperation(redacted)"
}

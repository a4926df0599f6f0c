/*
 * Decodes the backend response envelope and exposes success, a user-facing message, and the
 * payload, raising BackendFailureException with the business code on failure.
 */
package com.talvedor.lushu.android.core.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class BackendResponse(
    val code: Int = -1,
    val msg: String? = null,
    val message: String? = null,
    val data: JsonElement? = null
) {
    /**
     * Both 0 and 200 count as success, and a missing code defaults to -1, which is a failure.
     */
    val isSuccess: Boolean
        get() = code == 0 || code == 200

    val displayMessage: String
        get() = msg?.takeIf { it.isNotBlank() }
            ?: message?.takeIf { it.isNotBlank() }
            ?: "操作没成功，请稍后再试"

    fun dataOrThrow(): JsonElement? {
        if (!isSuccess) {
            throw BackendFailureException(code, displayMessage)
        }
        return data
    }
}

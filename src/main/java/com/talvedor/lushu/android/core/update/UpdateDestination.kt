/*
 * Pairs an update URL with an optional fallback URL.
 */
package com.talvedor.lushu.android.core.update

data class UpdateDestination(
    val url: String,
    val fallbackUrl: String?,
)

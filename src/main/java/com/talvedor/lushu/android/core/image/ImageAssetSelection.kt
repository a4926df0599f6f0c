/*
 * Holds the chosen image URLs for one target, with size and hash from a validated variant.
 */
package com.talvedor.lushu.android.core.image

data class ImageAssetSelection(
    val preferredUrl: String?,
    val fallbackUrl: String?,
    val width: Int?,
    val height: Int?,
    val contentHash: String?,
    val target: ImageVariantTarget,
) {
    val initialUrl: String? get() = preferredUrl ?: fallbackUrl
    /**
     * Null unless both dimensions are positive; 300 by 200 gives 1.5.
     */
    val aspectRatio: Float?
        get() = width?.takeIf { it > 0 }?.let { current -> height?.takeIf { it > 0 }?.let { current.toFloat() / it } }
    val hasRuntimeFallback: Boolean get() = preferredUrl != null && fallbackUrl != null && preferredUrl != fallbackUrl
}

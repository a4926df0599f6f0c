/*
 * One parsed image variant with its path, pixel size, byte count and content hash.
 */
package com.talvedor.lushu.android.core.image

import java.math.BigInteger

data class ImageVariantItem(
    val path: String,
    val width: Int,
    val height: Int,
    val bytes: BigInteger,
    val contentHash: String,
) {
    val aspectRatio: Float get() = width.toFloat() / height
}

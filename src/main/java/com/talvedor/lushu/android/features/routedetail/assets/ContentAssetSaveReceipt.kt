/*
 * Records a saved asset's size, digest, and image dimensions or PDF page count.
 */
package com.talvedor.lushu.android.features.routedetail.assets

data class ContentAssetSaveReceipt(
    val bytes: Long,
    val sha256: String,
    val width: Int?,
    val height: Int?,
    val pages: Int?
) {
    /**
     * A non-null page count takes precedence over the dimensions.
     */
    val message: String
        get() = pages?.let { "已保存 PDF · 共 $it 页" } ?: "已保存原图 · $width × $height"
}

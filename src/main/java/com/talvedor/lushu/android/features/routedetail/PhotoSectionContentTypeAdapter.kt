/*
 * Adapts a per-item content type function to the index-based form lazy lists take, by looking up
 * the photo at each index.
 */
package com.talvedor.lushu.android.features.routedetail

import com.talvedor.lushu.android.core.image.ImageAssetSelection

internal class PhotoSectionContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<ImageAssetSelection>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Adapts a per-item key function to the index-based form lazy lists take, by looking up the photo
 * at each index.
 */
package com.talvedor.lushu.android.features.routedetail

import com.talvedor.lushu.android.core.image.ImageAssetSelection

internal class PhotoSectionKeyAdapter(
    private val key: (Any) -> Any,
    private val items: List<ImageAssetSelection>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

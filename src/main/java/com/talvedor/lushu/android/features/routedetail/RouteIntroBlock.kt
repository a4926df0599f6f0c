/*
 * Models route intro content as a closed set of block kinds that RouteIntroRichContentMapper
 * builds from JSON. Paragraphs hold styled text segments, and image blocks hold a selected asset
 * with alt text and an optional caption.
 */
package com.talvedor.lushu.android.features.routedetail

import com.talvedor.lushu.android.core.image.ImageAssetSelection

sealed interface RouteIntroBlock {
    data class Paragraph(val segments: List<Segment>) : RouteIntroBlock
    /**
     * When built by the mapper, level is always 2 or 3.
     */
    data class Heading(val level: Int, val text: String) : RouteIntroBlock
    data class BulletList(val items: List<String>) : RouteIntroBlock
    data class OrderedList(val items: List<String>) : RouteIntroBlock
    data class Quote(val text: String) : RouteIntroBlock
    data class Image(val image: ImageAssetSelection, val alt: String, val caption: String?) : RouteIntroBlock
    data object Divider : RouteIntroBlock

    /**
     * A run of paragraph text; bold and emphasis may both be true.
     */
    data class Segment(val text: String, val bold: Boolean = false, val emphasis: Boolean = false)
}

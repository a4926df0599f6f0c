/*
 * Resolves an index to a content type via contentType(items[index]); an out-of-range index throws.
 */
package com.talvedor.lushu.android.features.roadconditions

private class RoadConditionIndexedContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

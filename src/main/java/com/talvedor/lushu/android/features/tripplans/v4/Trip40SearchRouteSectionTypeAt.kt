/*
 * Maps a per-item content-type function onto list positions by reading items[index]; null results
 * pass through.
 */
package com.talvedor.lushu.android.features.tripplans.v4

class Trip40SearchRouteSectionTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

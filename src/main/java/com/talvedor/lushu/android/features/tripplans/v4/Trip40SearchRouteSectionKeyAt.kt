/*
 * Maps a per-item key function onto list positions by reading items[index].
 */
package com.talvedor.lushu.android.features.tripplans.v4

class Trip40SearchRouteSectionKeyAt(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Adapts a summary key function to index lookup, returning key(items[i]) for index i.
 */
package com.talvedor.lushu.android.features.tripplans.v4

internal class Trip40SummaryKeyAt(
    private val key: Function1<Trip40SourceSummary, Any?>,
    private val items: List<Trip40SourceSummary>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}

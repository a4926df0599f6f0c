/*
 * Adapts a summary content-type function to index lookup: invoke(i) returns contentType(items[i])
 * for the summary at i.
 */
package com.talvedor.lushu.android.features.tripplans.v4

internal class Trip40SummaryTypeAt(
    private val contentType: Function1<Trip40SourceSummary, Any?>,
    private val items: List<Trip40SourceSummary>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * A summary key function that returns null for any summary passed in.
 */
package com.talvedor.lushu.android.features.tripplans.v4

internal object Trip40SummaryNullKey : Function1<Trip40SourceSummary, Nothing?> {
    override fun invoke(summary: Trip40SourceSummary): Nothing? = null
}

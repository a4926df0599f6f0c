/*
 * A route key function that returns null for every route it is given.
 */
package com.talvedor.lushu.android.features.tripplans.v4

internal object Trip40RouteNullKey : Function1<Trip40OfficialRoute, Nothing?> {
    override fun invoke(route: Trip40OfficialRoute): Nothing? = null
}

/*
 * Fetches the native route detail for signed-in users and reports it through a callback when it
 * carries an expiry. The already-started detail Deferred is wrapped in NativeDetailAwait and
 * handed to RouteAccessQuery.fetchNativeForAggregation as a lambda, so the await happens only if
 * and when that query invokes it.
 */
package com.talvedor.lushu.android.features.routedetail

import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.NativeRouteDetail
import com.talvedor.lushu.android.core.network.PtlsApiService
import com.talvedor.lushu.android.features.routedetail.access.RouteAccessQuery
import kotlinx.coroutines.Deferred
import kotlinx.serialization.json.JsonElement

internal class NativeDeferredFetch(
    private val isSignedIn: Boolean,
    private val api: PtlsApiService,
    private val guideId: Int,
    private val auth: ExplicitAuthToken?,
    private val onV2Access: suspend (NativeRouteDetail) -> Unit,
    private val detailDeferred: Deferred<JsonElement>,
) {
    suspend operator fun invoke(): NativeRouteDetail? {
        // Signed-out callers get null without a network call or an await on the detail.
        if (!isSignedIn) return null
        val awaitDetail = NativeDetailAwait(detailDeferred)
        val native = RouteAccessQuery.fetchNativeForAggregation(api, guideId, auth) {
            awaitDetail()
        }
        // Only details carrying an expiry contract are reported as v2 access
        if (native?.access?.expiry != null) {
            onV2Access(native)
        }
        // The detail is returned whether or not the callback ran.
        return native
    }
}

/*
 * Adapts a Deferred JSON detail into a suspend callable that awaits it, so it can be passed on as
 * a lambda.
 */
package com.talvedor.lushu.android.features.routedetail

import kotlinx.coroutines.Deferred
import kotlinx.serialization.json.JsonElement

internal class NativeDetailAwait(
    private val detailDeferred: Deferred<JsonElement>,
) {
    suspend operator fun invoke(): JsonElement = detailDeferred.await()
}

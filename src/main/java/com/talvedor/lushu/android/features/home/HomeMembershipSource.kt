/*
 * Suspending call that returns a profile BackendResponse for a given token string.
 */
package com.talvedor.lushu.android.features.home

import com.talvedor.lushu.android.core.network.BackendResponse

internal interface HomeMembershipSource {
    suspend fun profile(token: String): BackendResponse
}

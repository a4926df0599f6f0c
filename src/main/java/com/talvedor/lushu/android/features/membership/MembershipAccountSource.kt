/*
 * Backend calls for membership: fetching the profile and redeeming a code, each with a
 * caller-supplied token.
 */
package com.talvedor.lushu.android.features.membership

import com.talvedor.lushu.android.core.network.BackendResponse

interface MembershipAccountSource {
    suspend fun profile(token: String): BackendResponse
    suspend fun redeem(code: String, token: String): BackendResponse
}

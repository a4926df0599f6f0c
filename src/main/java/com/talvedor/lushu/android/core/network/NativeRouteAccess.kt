/*
 * Whether a user may open a route, with access state, optional dates and optional expiry details.
 */
package com.talvedor.lushu.android.core.network

data class NativeRouteAccess(
    val entitled: Boolean,
    val accessState: NativeRouteAccessState,
    val entitlementType: String?,
    val startAt: String?,
    val endAt: String?,
    val expiry: NativeExpiryContract? = null,
)

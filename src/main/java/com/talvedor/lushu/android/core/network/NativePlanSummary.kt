/*
 * Plan counts and route status, with optional access details defaulting to null.
 */
package com.talvedor.lushu.android.core.network

data class NativePlanSummary(
    val dayCount: Int,
    val stopCount: Int,
    val generatedDayCount: Int,
    val routeStatus: String,
    val access: NativeRouteAccess? = null,
)

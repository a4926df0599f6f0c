/*
 * The closed set of payment outcomes that decide the success page's copy and layout.
 */
package com.talvedor.lushu.android.features.payment

sealed interface PaymentSuccessTarget {
    data class RouteUnlock(val routeId: Int) : PaymentSuccessTarget
    data object LifetimeMembership : PaymentSuccessTarget
    data object Generic : PaymentSuccessTarget
}

/*
 * An availability flag with an optional lease, defaulting to unavailable and no lease.
 */
package com.talvedor.lushu.android.features.routedetail.hz

data class HuazhuAvailabilityState(
    val available: Boolean = false,
    val lease: HuazhuLease? = null,
)

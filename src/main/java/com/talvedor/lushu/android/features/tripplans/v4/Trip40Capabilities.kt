/*
 * Carries the routing switch, the blank quota count and the enabled feature names.
 */
package com.talvedor.lushu.android.features.tripplans.v4

data class Trip40Capabilities(
    val routing: Boolean,
    val blankQuota: Int,
    val features: Set<String>,
)

/*
 * Coordinates plus a token. Events with different tokens compare unequal.
 */
package com.talvedor.lushu.android.features.home.map

data class OverviewLocateEvent(
    val latitude: Double,
    val longitude: Double,
    val token: Long
)

/*
 * Holds one item together with a sort key and its on-screen pixel position.
 */
package com.talvedor.lushu.android.core.map

data class ScreenClusterPoint<T>(
    val value: T,
    val stableKey: String,
    val x: Float,
    val y: Float,
)

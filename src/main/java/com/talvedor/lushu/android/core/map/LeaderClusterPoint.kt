package com.talvedor.lushu.android.core.map

/** 参与引领聚类的投影屏幕像素点。 */
data class LeaderClusterPoint<T>(
    val value: T,
    val x: Float,
    val y: Float,
)

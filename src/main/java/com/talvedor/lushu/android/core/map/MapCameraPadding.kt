package com.talvedor.lushu.android.core.map

/** Camera fit padding in whole pixels, one value a side (left is the start side). */
data class MapCameraPadding(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
)

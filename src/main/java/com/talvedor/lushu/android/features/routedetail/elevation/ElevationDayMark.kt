package com.talvedor.lushu.android.features.routedetail.elevation

/** 水平像素空间里的日分界标注。 */
data class ElevationDayMark(val x: Float, val label: String)

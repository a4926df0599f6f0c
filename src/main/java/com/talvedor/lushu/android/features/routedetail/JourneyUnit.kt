/*
 * Returns 条 for play-unit routes or journeyType 2, otherwise 天.
 */
package com.talvedor.lushu.android.features.routedetail

fun journeyUnit(routeUsesPlayUnit: Boolean, journeyType: Int?) =
    if (routeUsesPlayUnit || journeyType == 2) "条" else "天"


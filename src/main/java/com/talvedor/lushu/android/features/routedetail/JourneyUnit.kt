package com.talvedor.lushu.android.features.routedetail

/**
 * Play-unit routes and journeyType 2 count in 条; all others count in 天.
 */
fun journeyUnit(routeUsesPlayUnit: Boolean, journeyType: Int?) =
    if (routeUsesPlayUnit || journeyType == 2) "条" else "天"

/**
 * A route counts in 条 when it is a short line or any of its days has a journey type other than 1,
 * the same rule the aggregate mapper uses for the main journey's unit.
 */
fun routeUsesPlayUnit(route: RouteDetailData): Boolean =
    route.isShortLine || route.previewDays.any { day -> day.journeyType.let { it != null && it != 1 } }

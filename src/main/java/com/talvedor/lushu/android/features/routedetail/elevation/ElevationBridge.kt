/*
 * The last point before a track gap and the first point after it.
 */
package com.talvedor.lushu.android.features.routedetail.elevation

data class ElevationBridge(val from: RouteElevationPoint, val to: RouteElevationPoint)

/*
 * Holds a route's full coordinate list and its coordinate segments, each segment paired with an
 * Int.
 */
package com.talvedor.lushu.android.features.routedetail.maps

class ParsedRoutePath(
    val coords: List<DoubleArray>,
    val daySegments: List<Pair<Int, List<DoubleArray>>>
)

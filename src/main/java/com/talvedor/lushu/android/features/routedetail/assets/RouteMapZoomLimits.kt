/*
 * Declares one module-internal Float constant, 4, for route map code.
 */
package com.talvedor.lushu.android.features.routedetail.assets

internal const val ROUTE_MAP_MAX_NATIVE_SCALE = 4f

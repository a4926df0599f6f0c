/*
 * Shared package constants: a numeric limit and the preferences file name.
 */
package com.talvedor.lushu.android.features.routedetail.assets

internal const val ROUTE_MAP_ANNOTATION_LIMIT = 200_000

internal const val ROUTE_MAP_ANNOTATION_STORE = "route_map_annotations"

/*
 * Banner and navigation-preparation flags plus message text and a default basemap hint.
 */
package com.talvedor.lushu.android.features.routedetail.maps

data class JourneyConnectivityPolicy(
    val showBanner: Boolean,
    val canPrepareNavigation: Boolean,
    val message: String,
    val basemapHint: String = "没有网络，地图背景无法显示",
)

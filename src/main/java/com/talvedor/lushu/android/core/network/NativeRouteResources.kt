/*
 * Five resource availability flags for a route, each required in the route-detail payload.
 */
package com.talvedor.lushu.android.core.network

data class NativeRouteResources(
    val detailImageAvailable: Boolean,
    val detailRichContentAvailable: Boolean,
    val highResolutionMapAvailable: Boolean,
    val pdfGuideAvailable: Boolean,
    val poiAvailable: Boolean,
)

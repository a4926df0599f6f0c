/*
 * Holds one route's detail as an immutable value, with the nested access and resources objects
 * carried alongside the route fields.
 */
package com.talvedor.lushu.android.core.network

/**
 * Only the two canonical city fields have defaults, so a caller may omit them and get null there,
 * while every other field must be passed.
 */
data class NativeRouteDetail(
    val routeId: Int,
    val guideId: Int,
    val title: String,
    val subTitle: String?,
    val summary: String?,
    val coverImgPath: String?,
    val detailImgPath: String?,
    val travelType: Int?,
    val season: String?,
    val departureCity: String?,
    val destinationCity: String?,
    val canonicalDepartureCity: String? = null,
    val canonicalDestinationCity: String? = null,
    val region: String?,
    val price: Double?,
    val published: Boolean,
    val free: Boolean,
    val dayCount: Int,
    val poiCount: Int,
    val updatedAt: String?,
    val version: String,
    val access: NativeRouteAccess,
    val resources: NativeRouteResources,
)

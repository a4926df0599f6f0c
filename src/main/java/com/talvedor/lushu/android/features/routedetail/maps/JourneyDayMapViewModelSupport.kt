/*
 * Holds the pure helpers behind the day map view model. They parse POI points from JSON, classify
 * navigation failures, build the day map identity, and decide when a shown online map survives an
 * offline load or a failed reload.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import com.talvedor.lushu.android.core.config.AppConfig
import com.talvedor.lushu.android.core.image.ImageVariantSelector
import com.talvedor.lushu.android.core.image.ImageVariantTarget
import com.talvedor.lushu.android.core.network.BackendFailureException
import com.talvedor.lushu.android.core.network.JsonUtils
import com.talvedor.lushu.android.core.network.isOfflineFailure
import com.talvedor.lushu.android.core.network.userVisibleMessage
import com.talvedor.lushu.android.features.routedetail.access.RouteMapAccessPolicy
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import kotlinx.serialization.json.JsonElement

/**
 * Skips any item without coordinates, at exactly 0,0, with a blank title, or without an id.
 * Coordinates and id accept alternate key names, and a missing type becomes "99".
 */
fun parseRoutePoiPoints(data: JsonElement?, imageBaseUrl: String = AppConfig.IMAGE_BASE_URL): List<RoutePoiPoint> {
    return JsonUtils.array(data).mapNotNull { item ->
        val lat = JsonUtils.double(item, "latitude", "lat") ?: return@mapNotNull null
        val lng = JsonUtils.double(item, "longitude", "lng", "lon") ?: return@mapNotNull null
        if (lat == 0.0 && lng == 0.0) return@mapNotNull null
        val title = JsonUtils.string(item, "title", "name")?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
        val id = JsonUtils.string(item, "id", "pointId") ?: return@mapNotNull null
        RoutePoiPoint(
            id = id,
            title = title,
            latitude = lat,
            longitude = lng,
            poiType = JsonUtils.string(item, "poiType", "type") ?: "99",
            sortOrder = JsonUtils.int(item, "sortOrder", "sort_order"),
            mapMarkerImage = ImageVariantSelector.selectWithBase(item, "imageVariants", ImageVariantTarget.Marker, imageBaseUrl, "filePath"),
            description = JsonUtils.string(item, "description").orEmpty(),
            thumbImage = ImageVariantSelector.selectWithBase(item, "imageVariants", ImageVariantTarget.Thumbnail, imageBaseUrl),
        )
    }
}

/**
 * Offline failures and socket or I/O timeouts count as connectivity problems.
 * SocketTimeoutException is itself an InterruptedIOException.
 */
fun Throwable.isNavigationConnectivityFailure(): Boolean =
    isOfflineFailure() || this is SocketTimeoutException || this is InterruptedIOException

/**
 * Unlike the load key, it omits network availability and adds the token fingerprint, so a new
 * token gives a new identity. For example, 12, null, "34", null, 1, true/false/false and 99 give
 * 12:null:34:null:1:true:false:false:99.
 */
internal fun dayMapIdentity(
    guideId: Int,
    mainJourneyId: String?,
    journeyId: String,
    dateId: String?,
    journeyType: Int,
    policy: RouteMapAccessPolicy,
    tokenFingerprint: Int,
): String = listOf(
    guideId,
    mainJourneyId,
    journeyId,
    dateId,
    journeyType,
    policy.hasFullAccess,
    policy.hasDayAccess,
    policy.isPreviewDay,
    tokenFingerprint,
).joinToString(":")

// Expired login yields no message (null); other failures reuse the user-visible failure copy.
internal fun navigationFailureMessage(error: Throwable): String? =
    if (error is BackendFailureException && error.code in AppConfig.TOKEN_EXPIRED_CODES) null
    else error.userVisibleMessage("导航点生成失败")

/**
 * True only when offline while an online-loaded map is shown for the same non-null identity. A
 * non-Loaded display passes null, which yields false.
 */
internal fun shouldKeepOnlineDayMapWhenOffline(
    offlineNow: Boolean,
    displayedFromOfflinePackage: Boolean?,
    onlineLoadedIdentity: String?,
    requestedIdentity: String?,
): Boolean =
    offlineNow &&
        displayedFromOfflinePackage == false &&
        requestedIdentity != null &&
        onlineLoadedIdentity == requestedIdentity

/**
 * For example, retained A, next Failed and both flags true give A. With connectivityFailure false,
 * or no retained value, next is returned.
 */
internal fun <T : Any> stateAfterOnlineReload(
    next: T,
    retained: T?,
    nextFailed: Boolean,
    connectivityFailure: Boolean,
): T = retained?.takeIf { nextFailed && connectivityFailure } ?: next

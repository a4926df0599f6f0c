/*
 * Looks up a single point of interest in downloaded offline packages after an online request has
 * failed. The arguments decide which packages are searched: one guide, one route, or every package
 * in OfflineDownloadedPackageStore. In each ready package, the day POI and POI list files are
 * parsed as JSON arrays, and the first item with a matching id is mapped through
 * RoutePoiDetailMapper. A match is returned only if no other package also matches.
 */
package com.talvedor.lushu.android.features.offline

import android.content.Context
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.JsonUtils
import com.talvedor.lushu.android.features.routedetail.poi.RoutePoiDetail
import com.talvedor.lushu.android.features.routedetail.poi.RoutePoiDetailMapper
import java.io.IOException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

internal object OfflinePoiDetailSource {
    /**
     * Lenient parsing that ignores unknown keys lets package files carry extra or loosely
     * formatted fields.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * The signedIn default reads the token store on each call that leaves it out.
     */
    fun read(
        context: Context,
        pointId: String,
        isOfflineFailure: Boolean,
        nowMillis: Long = System.currentTimeMillis(),
        signedIn: Boolean = TokenStore.shared(context).readToken() != null,
        guideId: Int? = null,
        nativeRouteId: Int? = null,
    ): RoutePoiDetail? {
        // Nothing is read unless the failure is an offline one and an id is given.
        if (!isOfflineFailure || pointId.isBlank()) return null
        // A positive guide id takes precedence over the route id, and ids of zero or below are
        // treated as absent.
        val candidates = when {
            guideId != null && guideId > 0 ->
                listOf(OfflineRouteAccess.openForGuideId(context, guideId, nowMillis, signedIn))
            nativeRouteId != null && nativeRouteId > 0 ->
                listOf(OfflineRouteAccess.open(context, nativeRouteId, nowMillis, signedIn))
            else -> OfflineDownloadedPackageStore.list(context).map { OfflineRouteAccess.open(context, it.routeId, nowMillis, signedIn) }
        }
        var accepted: RoutePoiDetail? = null
        candidates.forEach candidate@{ original ->
            val ready = original as? OfflineOpenResult.Ready ?: return@candidate
            // A guide package whose route differs from nativeRouteId ends the whole lookup with
            // null instead of being skipped.
            if (nativeRouteId != null && nativeRouteId > 0 && ready.pkg.routeId != nativeRouteId) return null
            val reader = ready.reader
            (reader.files(OfflineFileRole.DAY_POIS) + reader.files(OfflineFileRole.POI_LIST)).forEach { file ->
                val items = try {
                    // A file that cannot be read or parsed is skipped and does not stop the
                    // search.
                    JsonUtils.array(json.parseToJsonElement(file.readText()))
                } catch (_: IOException) {
                    return@forEach
                } catch (_: SerializationException) {
                    return@forEach
                }
                // An item matches when JsonUtils.string over the keys id, poiId and pointId yields
                // the requested id.
                val value = items.firstOrNull { JsonUtils.string(it, "id", "poiId", "pointId") == pointId }
                val mapped = value?.let { RoutePoiDetailMapper.map(it, pointId) }
                // Keeps every field but the last one, which is emptied for offline use.
                mapped?.let {
                    it.copy(
                        it.component1(),
                        it.component2(),
                        it.component3(),
                        it.component4(),
                        it.component5(),
                        it.component6(),
                        it.component7(),
                        it.component8(),
                        emptyList(),
                    )
                }?.let {
                    // A match in a second package makes the result ambiguous, so null is returned.
                    // Because the first match jumps to the next candidate, duplicates inside one
                    // package are not counted.
                    if (accepted != null) return null
                    accepted = it
                    return@candidate
                }
            }
        }
        return accepted
    }
}

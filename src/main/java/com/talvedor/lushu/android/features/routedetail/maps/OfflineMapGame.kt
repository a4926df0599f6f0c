/*
 * Builds the data for the offline route map and renders it. offlineMapGameContent returns one of
 * two shapes. In niche mode with no niche route chosen, it returns the main polyline plus every
 * branch polyline, and each branch end gets a marker whose id carries a prefix. In every other
 * case, it returns a single track with start and end markers and its supported POIs.
 * OfflineMapGame passes that content to OfflineJourneyMap and sorts marker taps by that prefix.
 * Branch ids go to onSelectBranch with the prefix removed, and all other ids go to onPoiClick.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import androidx.compose.runtime.Composable
import com.talvedor.lushu.android.core.map.MapAnnotation
import com.talvedor.lushu.android.core.map.MapFocusRequest
import com.talvedor.lushu.android.core.map.MapSafeAreaInsets
import com.talvedor.lushu.android.core.map.OfflineJourneyMap
import com.talvedor.lushu.android.core.map.OfflineJourneyViewportMemory

/**
 * The same constant is added when building branch ids and checked and stripped on tap, so both
 * sides stay in step.
 */
private const val OFFLINE_BRANCH_PREFIX = "offline-niche-branch:"

internal fun offlineMapGameContent(
    loaded: RouteOverviewMapViewModel.UiState.Loaded,
    mode: MapGameMode,
    selectedNicheRoute: MapGameNicheRoute?
): OfflineMapGameContent {
    if (mode == MapGameMode.NICHE && selectedNicheRoute == null) {
        val presentation = nicheOverviewPresentation(loaded.nicheItems)
        // A branch with an empty polyline gets no marker, but it still adds an empty track and
        // still counts toward branchCount.
        val branchAnnotations = presentation.branches.mapNotNull { branch ->
            branch.route.polyline.lastOrNull()?.let { end ->
                MapAnnotation(
                    title = branch.route.title,
                    latitude = end[0],
                    longitude = end[1],
                    kind = MapAnnotation.Kind.BRANCH,
                    id = "$OFFLINE_BRANCH_PREFIX${branch.route.id}"
                )
            }
        }
        return OfflineMapGameContent(
            track = loaded.payload.polyline,
            additionalTracks = presentation.branches.map { it.route.polyline },
            annotations = branchAnnotations,
            branchCount = presentation.branches.size
        )
    }

    // A chosen niche route takes precedence over the selected day, and the selected day takes
    // precedence over the whole-route payload.
    val payload = when {
        mode == MapGameMode.NICHE && selectedNicheRoute != null -> {
            JourneyDayMapPayload(
                polyline = selectedNicheRoute.polyline,
                poiPoints = selectedNicheRoute.poiPoints
            )
        }
        loaded.selectedDayPayload != null -> loaded.selectedDayPayload
        else -> loaded.payload
    }
    val track = payload.polyline
    val annotations = buildList {
        // A one-point track gets start and end markers at the same spot, and an empty track gets
        // neither.
        track.firstOrNull()?.let { first ->
            add(MapAnnotation("起点", first[0], first[1], MapAnnotation.Kind.START))
        }
        track.lastOrNull()?.let { last ->
            add(MapAnnotation("终点", last[0], last[1], MapAnnotation.Kind.END))
        }
        supportedJourneyPois(payload.poiPoints).forEach { poi ->
            add(
                MapAnnotation(
                    title = poi.title,
                    latitude = poi.latitude,
                    longitude = poi.longitude,
                    id = poi.id,
                    poiType = poi.poiType,
                    photoImage = poi.mapMarkerImage,
                    description = poi.description
                )
            )
        }
    }
    return OfflineMapGameContent(track = track, additionalTracks = emptyList(), annotations = annotations)
}

@Composable
internal fun OfflineMapGame(
    content: OfflineMapGameContent,
    safeAreaInsets: MapSafeAreaInsets,
    request: MapFocusRequest?,
    viewportMemory: OfflineJourneyViewportMemory,
    onPoiClick: (String) -> Unit,
    onSelectBranch: (String) -> Unit
) {
    // The map description is built only when branchCount is positive, with the count inserted into
    // the text, for example 3. Otherwise null is passed.
    val branchCopy = if (content.branchCount > 0) {
        "离线线路图，含主线和${content.branchCount}条小众玩法支线"
    } else {
        null
    }
    OfflineJourneyMap(
        track = content.track,
        annotations = content.annotations,
        safeAreaInsets = safeAreaInsets,
        focusRequest = request,
        onPoiClick = { id ->
            if (id.startsWith(OFFLINE_BRANCH_PREFIX)) {
                // For example, "offline-niche-branch:abc" is passed on as "abc".
                onSelectBranch(id.removePrefix(OFFLINE_BRANCH_PREFIX))
            } else {
                onPoiClick(id)
            }
        },
        viewport = viewportMemory,
        additionalTracks = content.additionalTracks,
        contentDescription = branchCopy
    )
}

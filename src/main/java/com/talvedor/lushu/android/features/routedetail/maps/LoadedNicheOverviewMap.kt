/*
 * Draws the niche overview map from the main route, optional per-day routes and the niche
 * branches, and turns taps on a branch's end label or line into onSelectBranch with that branch's
 * route id. Day routes and branches both become additional lines; the line list, its group numbers
 * and the tap index arithmetic all assume day routes come first, then branches. Day routes take
 * group numbers offset past every branch group, so the two sets never share a number.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.core.map.AdditionalLineStyle
import com.talvedor.lushu.android.core.map.MapAnnotation
import com.talvedor.lushu.android.core.map.MapSafeAreaInsets
import com.talvedor.lushu.android.core.map.OfficialLineStyle
import com.talvedor.lushu.android.core.map.RouteMapContainer

/**
 * Floor applied to both side insets of the map.
 */
private val NICHE_LABEL_HALF_WIDTH = 64.dp

@Composable
fun LoadedNicheOverviewMap(
    mainPolyline: List<DoubleArray>,
    items: List<MapGameNicheItem>,
    onSelectBranch: (String) -> Unit,
    safeAreaInsets: MapSafeAreaInsets,
    dayRoutes: List<Pair<Int, List<DoubleArray>>> = emptyList(),
    dayLabels: Map<Int, String> = emptyMap(),
    tools: MapGameMapTools = MapGameMapTools(),
) {
    val presentation = nicheOverviewPresentation(items)
    val branches = presentation.branches

    // Counts niche items, not day routes. With 3 items and branch groups up to 2,
    // dayRouteMaxNumber is 3, so day 1 gets group 4 and day 2 group 5.
    val dayRouteSegmentCount = items.size
    // Day routes get group numbers above every branch group.
    val dayRouteMaxNumber = maxOf(dayRouteSegmentCount, branches.maxOfOrNull { it.groupNumber } ?: 0)
    // Branches missing from this set get their end label collapsed.
    val nicheLabeledBranchIds = nicheLabeledBranchIds(branches)
    // Start comes from the first day route, else the main line; if that first day route is empty
    // there is no start marker even when the main line has points. The end marker mirrors this
    // with the last day route.
    val annotations = buildList {
        (dayRoutes.firstOrNull()?.second ?: mainPolyline).firstOrNull()?.let { point ->
            add(
                MapAnnotation(title = "起点", latitude = point[0], longitude = point[1], kind = MapAnnotation.Kind.START),
            )
        }
        (dayRoutes.lastOrNull()?.second ?: mainPolyline).lastOrNull()?.let { point ->
            add(
                MapAnnotation(title = "终点", latitude = point[0], longitude = point[1], kind = MapAnnotation.Kind.END),
            )
        }
        // Day labels sit at the middle point: a 5-point polyline uses index 2. Empty day polylines
        // get no label.
        dayRoutes.forEach { (dayNumber, polyline) ->
            val midpoint = polyline.getOrNull(polyline.size / 2) ?: return@forEach
            // Blank tags are dropped, so the label is just "第 n 天".
            val tag = dayLabels[dayNumber]?.takeIf { it.isNotBlank() }
            // Day labels get a niche-day id, which the click handler below does not act on.
            add(
                MapAnnotation(
                    title = listOfNotNull("第 $dayNumber 天", tag).joinToString(" "),
                    latitude = midpoint[0],
                    longitude = midpoint[1],
                    kind = MapAnnotation.Kind.BRANCH,
                    id = "niche-day:$dayNumber",
                    groupNumber = dayNumber + dayRouteMaxNumber,
                ),
            )
        }
        // A branch's label goes at the last point of its polyline; an empty branch polyline gets
        // no label.
        branches.forEach { branch ->
            branch.route.polyline.lastOrNull()?.let { point ->
                add(
                    MapAnnotation(
                        title = branch.route.title,
                        latitude = point[0],
                        longitude = point[1],
                        kind = MapAnnotation.Kind.BRANCH,
                        id = "niche-branch:${branch.route.id}",
                        groupNumber = branch.groupNumber,
                        labelCollapsed = branch.route.id !in nicheLabeledBranchIds,
                    ),
                )
            }
        }
    }
    // Only ids with the branch prefix select a branch. Taps on day labels and start or end markers
    // are ignored.
    val onAnnotationClick = remember(onSelectBranch) {
        { annotation: MapAnnotation ->
            annotation.id
                ?.takeIf { it.startsWith("niche-branch:") }
                ?.removePrefix("niche-branch:")
                ?.let(onSelectBranch)
            // The ?.let chain yields Unit?, so an explicit Unit makes the lambda return Unit.
            Unit
        }
    }
    // Additional polylines list the day routes first, then the branches.
    val onRouteClick = remember(branches, dayRoutes, onSelectBranch) {
        { segmentIndex: Int ->
            val niche = branches.getOrNull(segmentIndex - dayRoutes.size)
            // Day-route taps give a negative index and out-of-range taps an index past the list;
            // getOrNull turns both into no selection. With 2 day routes, index 3 selects
            // branches[1].
            if (niche != null) onSelectBranch(niche.route.id)
            Unit
        }
    }
    // additionalLines and additionalLineGroups are built in the same order, one group number per
    // line. The main polyline is drawn only without day routes. With no camera memory there is no
    // initial camera and camera changes are not recorded.
    RouteMapContainer(
        routeSegments = emptyList(),
        polyline = if (dayRoutes.isEmpty()) mainPolyline else emptyList(),
        additionalLines = dayRoutes.map { (_, polyline) -> polyline } + branches.map { it.route.polyline },
        annotations = annotations,
        lineStyle = OfficialLineStyle.SingleLine,
        additionalLineStyle = AdditionalLineStyle.DayGroups,
        additionalLineGroups = dayRoutes.map { (dayNumber, _) -> dayNumber + dayRouteMaxNumber } +
            branches.map { it.groupNumber },
        safeAreaInsets = with(safeAreaInsets) {
            // Side insets are raised to at least NICHE_LABEL_HALF_WIDTH; larger incoming insets
            // are kept.
            copy(
                end = maxOf(end, NICHE_LABEL_HALF_WIDTH),
                start = maxOf(start, NICHE_LABEL_HALF_WIDTH),
            )
        },
        onAnnotationClick = onAnnotationClick,
        autoFit = true,
        fitBoundsCoverFraction = 0.12f,
        onAdditionalLineClick = onRouteClick,
        initialCamera = tools.cameraMemory?.initialCamera,
        cameraRequest = tools.cameraRequest,
        onCameraChange = tools.cameraMemory?.let { memory -> remember(memory) { memory::record } },
        myLocationEnabled = tools.myLocationEnabled,
        locateRequest = tools.locateRequest,
        satelliteLayer = tools.satelliteLayer,
        fallback = { RouteOverviewMapSlots.nicheOverviewFallback() },
    ) {
    }
}

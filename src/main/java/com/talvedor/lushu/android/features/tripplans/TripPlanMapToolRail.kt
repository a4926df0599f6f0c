/*
 * Provides the map tool rail for trip plans. rememberTripPlanMapTools creates one TripPlanMapTools
 * holder per composition, seeded with the current location-permission state and the denied state.
 * TripPlanMapToolRail then reads and changes that holder. The locate button alternates between
 * fitting the camera to the route line and bumping locateToken. Without permission, it shows a
 * primer instead. Confirming the primer launches the system permission request, and the result is
 * recorded in LocationPermissionPrimerStore.
 */
package com.talvedor.lushu.android.features.tripplans

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.talvedor.lushu.android.core.map.MapCameraRequest
import com.talvedor.lushu.android.features.routedetail.maps.DayMapToolRail
import com.talvedor.lushu.android.features.routedetail.maps.mapToolLocationGranted
import com.talvedor.lushu.android.ui.components.LocationPermissionPrimer
import com.talvedor.lushu.android.ui.components.LocationPermissionPrimerStore
import com.talvedor.lushu.android.ui.components.locationPrimerMapBenefits

@Composable
fun rememberTripPlanMapTools(): TripPlanMapTools {
    val context = LocalContext.current
    // remember has no keys, so the permission and denied flags are read only once. Later changes
    // arrive only through the launcher callback below.
    return remember {
        TripPlanMapTools(
            initialPermission = mapToolLocationGranted(context),
            initialDenied = LocationPermissionPrimerStore.shouldShowDeniedState(context),
        )
    }
}

@Composable
fun TripPlanMapToolRail(
    tools: TripPlanMapTools,
    routeLine: List<DoubleArray>,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val allowed = result.values.any { it }
        LocationPermissionPrimerStore.recordResult(context, granted = allowed)
        tools.hasLocationPermission = allowed
        // The denied state is read back from the store after the result is recorded, not derived
        // from allowed.
        tools.locationDenied = LocationPermissionPrimerStore.shouldShowDeniedState(context)
        if (allowed) {
            // A fresh grant acts like a locate press: it increments locateToken and sets
            // locatedAway.
            tools.locateToken += 1
            tools.locatedAway = true
        }
    }
    DayMapToolRail(
        isSatellite = tools.satelliteLayer,
        hasRoute = tools.locatedAway,
        onLocate = remember(routeLine, tools) {
            {
                // Entries with fewer than two values are dropped. Index 0 is passed as latitude
                // and index 1 as longitude.
                val points = routeLine.mapNotNull { point ->
                    if (point.size >= 2) LatLng(point[0], point[1]) else null
                }
                // locatedAway works as a toggle. After a locate, the next press fits the route,
                // which needs at least two valid points for bounds. With only one valid point, the
                // press falls through to the permission branch.
                if (tools.locatedAway && points.size >= 2) {
                    tools.cameraRequest = MapCameraRequest(
                        token = (tools.cameraRequest?.token ?: 0L) + 1L,
                        bounds = LatLngBounds.Builder().apply { points.forEach(::include) }.build(),
                    )
                    tools.locatedAway = false
                } else if (tools.hasLocationPermission) {
                    tools.locateToken += 1
                    tools.locatedAway = true
                } else {
                    // Without permission, a press only shows the primer. Nothing is requested
                    // until the user confirms.
                    tools.showPrimer = true
                }
            }
        },
        onLayers = remember(tools) { { tools.satelliteLayer = !tools.satelliteLayer } },
        onReport = remember { {} },
        modifier = modifier,
        locationOff = tools.locationDenied,
        showReport = false,
    )

    if (tools.showPrimer) {
        LocationPermissionPrimer(
            onConfirm = remember(permissionLauncher, tools) {
                {
                    tools.showPrimer = false
                    permissionLauncher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        ),
                    )
                }
            },
            onLater = remember(tools, context) {
                {
                    tools.showPrimer = false
                    // Choosing later records a deferral in the store rather than a permission
                    // result.
                    LocationPermissionPrimerStore.markDeferred(context)
                }
            },
            usageLines = locationPrimerMapBenefits,
        )
    }
}

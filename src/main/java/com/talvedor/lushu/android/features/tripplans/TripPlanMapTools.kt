/*
 * Holds map control toggles and a pending camera request in Compose snapshot state, so writes
 * recompose the composables that read them. The two permission flags start from the constructor
 * values; all other fields start as false, zero or null.
 */
package com.talvedor.lushu.android.features.tripplans

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talvedor.lushu.android.core.map.MapCameraRequest

@Stable
class TripPlanMapTools(
    initialPermission: Boolean,
    initialDenied: Boolean,
) {
    var satelliteLayer by mutableStateOf(false)
    var locateToken by mutableLongStateOf(0L)
    var locatedAway by mutableStateOf(false)
    var cameraRequest by mutableStateOf<MapCameraRequest?>(null)
    var hasLocationPermission by mutableStateOf(initialPermission)
    var locationDenied by mutableStateOf(initialDenied)
    internal var showPrimer by mutableStateOf(false)
}

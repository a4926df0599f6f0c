/*
 * Remembers the last map camera in saveable state so a screen can reopen at the same view. The
 * camera is stored as a three-element double array of latitude, longitude and zoom: record writes
 * it, and initialCamera reads it back, giving null until something is recorded.
 */
package com.talvedor.lushu.android.core.map

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * 记住上次的地图视角（纬度、经度、缩放级别）；有记录时可作为初始视角恢复，
 * 没有记录时 [initialCamera] 为 null。
 */
class MapCameraMemory(
    private val snapshot: MutableState<DoubleArray?>,
) {
    val initialCamera: MapInitialCamera?
        get() {
            val values = snapshot.value
            // A missing or wrongly sized snapshot gives no camera instead of a partial one.
            if (values == null || values.size != 3) return null
            return MapInitialCamera(values[0], values[1], values[2].toFloat(), true)
        }

    fun record(camera: MapInitialCamera) {
        snapshot.value = doubleArrayOf(camera.latitude, camera.longitude, camera.zoom.toDouble())
    }
}

/** 记住在线地图的视角，按 [keys] 可保存恢复；键变化时从无记录开始。 */
@Composable
fun rememberMapCameraMemory(vararg keys: Any?): MapCameraMemory {
    val state = rememberSaveable(*keys) { mutableStateOf<DoubleArray?>(null) }
    // Keyed on the state holder, so a new memory is built only when the keys replace the saved
    // state.
    return remember(state) { MapCameraMemory(state) }
}

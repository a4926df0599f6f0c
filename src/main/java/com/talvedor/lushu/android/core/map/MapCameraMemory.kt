package com.talvedor.lushu.android.core.map

import androidx.compose.runtime.MutableState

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
            // Anything other than exactly three values counts as no memory.
            if (values == null || values.size != 3) return null
            return MapInitialCamera(values[0], values[1], values[2].toFloat(), true)
        }

    fun record(camera: MapInitialCamera) {
        // Order must stay latitude, longitude, zoom to match initialCamera.
        snapshot.value = doubleArrayOf(camera.latitude, camera.longitude, camera.zoom.toDouble())
    }
}

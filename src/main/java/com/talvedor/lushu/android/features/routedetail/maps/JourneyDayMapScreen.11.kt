package com.talvedor.lushu.android.features.routedetail.maps

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.core.content.ContextCompat
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon

/** 铺满父级并把内容居中放置的容器。 */
@Composable
private fun MapCenter(content: @Composable () -> Unit) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        content()
    }
}

/** 有定位权限（精确 **或** 大致）。 */
fun mapToolLocationGranted(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

/**
 * Vertical rail of map tool buttons, spaced by RAIL_GAP.
 */
@Composable
fun DayMapToolRail(
    isSatellite: Boolean,
    hasRoute: Boolean,
    onLocate: () -> Unit,
    onLayers: () -> Unit,
    onReport: () -> Unit,
    modifier: Modifier = Modifier,
    // 定位未开启时，定位按钮提示去开启。
    locationOff: Boolean = false,
    // 是否显示路况上报按钮。
    showReport: Boolean = true,
) {
    Column(
        modifier = modifier.testTag("day_map_tool_rail"),
        verticalArrangement = Arrangement.spacedBy(RAIL_GAP),
    ) {
        // With a route, the same onLocate callback returns to the route, and locationOff is
        // ignored because this branch never reads it.
        if (hasRoute) {
            // 有线路时按钮改为「回到线路」。
            RailButton(PtlsFinalIcon.HelpRouteBack, "回到线路", true, onLocate)
        } else {
            RailButton(
                PtlsFinalIcon.HelpLocate,
                if (locationOff) "定位未开启，去开启" else "回到我的位置",
                false,
                onLocate,
                locationOff,
            )
        }
        // The label names what a tap will do, so it reads as the opposite of the current layer.
        // Satellite on gives "switch back to standard map".
        RailButton(PtlsFinalIcon.MapLayers, if (isSatellite) "切回标准地图" else "切换卫星图层", isSatellite, onLayers)
        // When hidden, the button is left out entirely, so no gap is reserved for it.
        if (showReport) {
            RailButton(PtlsFinalIcon.MapReport, "路况上报", false, onReport)
        }
    }
}

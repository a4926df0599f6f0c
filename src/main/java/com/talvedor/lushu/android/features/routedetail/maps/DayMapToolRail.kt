/*
 * Draws a vertical column of round map tool buttons (locate or back-to-route, layer toggle,
 * optional road report) and exposes a location-permission check plus spacing constants that route
 * maps use to place the rail. DayMapToolRail picks each button's icon, spoken description and
 * colour state from its flags and passes the callbacks through unchanged. RailButton renders each
 * button as a larger tap area around a smaller shadowed circle.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.theme.PtlsColors

/** 有定位权限（精确 **或** 大致）。 */
fun mapToolLocationGranted(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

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
        if (hasRoute) {
            // 有线路时按钮改为「回到线路」。
            RailButton(PtlsFinalIcon.HelpRouteBack, "回到线路", true, onLocate)
        } else {
            // locationOff changes the description and is passed as highlighted, which only changes
            // the icon tint because selected is false here; when hasRoute is true, locationOff has
            // no effect.
            RailButton(
                PtlsFinalIcon.HelpLocate,
                if (locationOff) "定位未开启，去开启" else "回到我的位置",
                false,
                onLocate,
                locationOff,
            )
        }
        // While satellite is on, the button uses selected styling, so its circle turns brand green
        // with a white icon.
        RailButton(PtlsFinalIcon.MapLayers, if (isSatellite) "切回标准地图" else "切换卫星图层", isSatellite, onLayers)
        if (showReport) {
            RailButton(PtlsFinalIcon.MapReport, "路况上报", false, onReport)
        }
    }
}

/**
 * RAIL_BUTTON is the touch target and RAIL_VISUAL the drawn circle, leaving 3 dp of tappable
 * margin on each side.
 */
private val RAIL_BUTTON = 38.dp
private val RAIL_VISUAL = 32.dp
/**
 * Also feeds RAIL_HEIGHT: 38 × 3 + 9 × 2 = 132 dp.
 */
private val RAIL_GAP = 9.dp

// The route maps place their floating pills and this rail by these.
internal val MAP_FLOATING_PILL_END_MARGIN = 16.dp
internal val RAIL_DEFAULT_TOP = 168.dp

// Three rail buttons with a gap between each pair.
internal val RAIL_HEIGHT = RAIL_BUTTON * 3 + RAIL_GAP * 2

@Composable
private fun RailButton(
    icon: PtlsFinalIcon,
    description: String,
    selected: Boolean,
    onClick: () -> Unit,
    highlighted: Boolean = false,
) {
    // The outer box carries both the click and the accessibility description, so the whole 38 dp
    // square responds, not just the circle.
    Box(
        modifier = Modifier
            .size(RAIL_BUTTON)
            .clickable(onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // shadow comes before background so the elevation is drawn behind the filled circle with
        // the same shape.
        Box(
            modifier = Modifier
                .size(RAIL_VISUAL)
                .shadow(elevation = 6.dp, shape = CircleShape)
                .background(
                    color = if (selected) PtlsColors.brandGreen else Color(0xFFFBF7EF),
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Tint precedence: selected gives white, otherwise highlighted gives the muted tone,
            // otherwise the default dark colour.
            PtlsFinalIcon(
                icon = icon,
                modifier = Modifier.size(19.dp),
                tint = if (selected) Color.White else if (highlighted) Color(0xFF948A7C) else Color(0xFF244039),
            )
        }
    }
}

package com.talvedor.lushu.android.features.routedetail.maps

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.features.routedetail.access.RouteMapAccessPolicy

internal fun journeyDayVisibleMapState(
    state: JourneyDayMapViewModel.UiState,
    policy: RouteMapAccessPolicy,
): JourneyDayMapViewModel.UiState {
    // Without day access the loaded state is replaced outright by Locked, so none of its map data
    // reaches the screen.
    return if (policy.hasDayAccess) {
        state
    } else {
        JourneyDayMapViewModel.UiState.Locked(policy.lockedMessage)
    }
}

internal fun firstDayLockedSubtitle(
    lockedDays: List<Int>,
    unit: String = "天",
): String? {
    // Empty list returns null, so the rail omits the subtitle line. One day names that day, e.g.
    // [3] gives "第 3 天…"; more days give only the list size, e.g. [2, 3, 4] gives 3.
    if (lockedDays.isEmpty()) return null
    if (lockedDays.size == 1) {
        return "第 ${lockedDays.first()} ${unit}解锁后可看"
    }
    return "其余 ${lockedDays.size} ${unit}解锁后可看"
}

@Composable
internal fun FirstDayPreviewLockedRail(
    lockedDays: List<Int>,
    onUnlock: () -> Unit,
    dark: Boolean,
    modifier: Modifier = Modifier,
    unit: String = "天",
) {
    val background = if (dark) Color(0xFF2A352F) else Color(0xFFF6F1E7)
    val borderColor = if (dark) Color(0x1AF5F0E6) else Color(0x141A2D28)
    val titleColor = if (dark) Color(0xFFF2EDE3) else Color(0xFF1A2D28)
    val subtitleColor = if (dark) Color(0xFFB8B1A4) else Color(0x9E1A2D28)
    val accentColor = if (dark) Color(0xFF7FAEA0) else Color(0xFF2D574F)
    // Shadow comes before background and is unclipped so it draws outside the rounded card;
    // clickable comes before padding so the whole padded area responds to taps.
    Row(
        modifier = modifier
            .testTag("first_day_preview_locked_rail")
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .shadow(elevation = 6.dp, shape = RoundedCornerShape(12.dp), clip = false)
            .background(background, RoundedCornerShape(12.dp))
            .border(1.dp, borderColor, RoundedCornerShape(12.dp))
            .clickable(onClick = onUnlock)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Filled.Lock,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = accentColor,
        )
        // Weight 1 makes the text column take the spare width, keeping the unlock label at the
        // trailing edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "第 1 ${unit}免费试看",
                color = titleColor,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            firstDayLockedSubtitle(lockedDays, unit)?.let { subtitle ->
                Text(
                    text = subtitle,
                    color = subtitleColor,
                    fontSize = 12.sp,
                )
            }
        }
        Text(
            text = "解锁完整线路 ›",
            color = accentColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

internal fun journeyConnectivityPolicy(
    networkAvailable: Boolean,
    loadedPoiCount: Int?,
    fromOfflinePackage: Boolean = false,
    offlineReadingApproved: Boolean = false,
): JourneyConnectivityPolicy {
    // Branch order matters: this offline-package-with-network case must come before the plain
    // network check, which would otherwise return an empty label and not prefer offline data.
    if (fromOfflinePackage && networkAvailable) {
        return JourneyConnectivityPolicy(
            preferOffline = true,
            canShowRoute = true,
            statusLabel = if (offlineReadingApproved) {
                // Point counts appear only when offline reading is approved and the count is above
                // zero; otherwise the label falls back to the route-only or bare status text.
                if (loadedPoiCount != null && loadedPoiCount > 0) {
                    "网络连接不稳定 · 已下载路线和 $loadedPoiCount 个游玩点可查看"
                } else {
                    "网络连接不稳定 · 已下载路线可查看"
                }
            } else {
                "网络连接不稳定"
            },
            offlineMessage = "地图背景暂时没加载出来，路线和游玩点仍可查看",
        )
    }
    if (networkAvailable) {
        return JourneyConnectivityPolicy(
            preferOffline = false,
            canShowRoute = true,
            statusLabel = "",
        )
    }
    if (fromOfflinePackage) {
        return JourneyConnectivityPolicy(
            preferOffline = true,
            canShowRoute = true,
            statusLabel = if (offlineReadingApproved) {
                if (loadedPoiCount != null && loadedPoiCount > 0) {
                    "没有网络 · 已下载路线和 $loadedPoiCount 个游玩点可用"
                } else {
                    "没有网络 · 已下载路线可用"
                }
            } else {
                "没有网络"
            },
        )
    }
    // A null count means nothing has been loaded, so the route cannot be shown; zero still allows
    // the route, only without a point count.
    return if (loadedPoiCount != null) {
        JourneyConnectivityPolicy(
            preferOffline = true,
            canShowRoute = true,
            statusLabel = if (loadedPoiCount > 0) {
                "没有网络 · 已加载的路线和 $loadedPoiCount 个游玩点仍可查看"
            } else {
                "没有网络 · 已加载的路线仍可查看"
            },
        )
    } else {
        JourneyConnectivityPolicy(
            preferOffline = true,
            canShowRoute = false,
            statusLabel = "没有网络 · 联网后才能查看路线",
        )
    }
}

/*
 * Renders the offline-content management page: a top bar, then a lazy list that starts with a
 * capacity bar and continues with one card per downloaded route. The screen holds one piece of
 * local state, the route awaiting delete confirmation. That state holder, not onDelete, is handed
 * to the list content, and the screen's onDelete runs only from the confirm button of the dialog
 * that appears while the state is non-null. Every other action is passed upward through callbacks
 * that take a route id. Each card picks its subtitle, badge colour, progress or version-check row
 * and action buttons from the route's status, and disables most actions while busy.
 */
package com.talvedor.lushu.android.features.offline

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvedor.lushu.android.core.network.rememberNetworkAvailable
import com.talvedor.lushu.android.ui.components.PtlsCircleBackButton
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.PtlsTopBar
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsShapes
import com.talvedor.lushu.android.ui.theme.PtlsSizes

import kotlin.ranges.coerceIn

@Composable
fun OfflineManagementScreen(
    state: OfflineManagementPageState,
    onDelete: (Int) -> Unit,
    onPauseOrCancel: (Int) -> Unit,
    onSupplementDownload: (Int) -> Unit,
    onCheckUpdate: (Int) -> Unit = {},
    onBack: () -> Unit,
    onOpenRoute: (Int) -> Unit = {},
    onTextGuide: (Int) -> Unit = {},
    onHdMap: (Int) -> Unit = {},
) {
    // Route awaiting delete confirmation; null while no dialog is shown.
    val pendingDeleteState = remember { mutableStateOf<OfflineManagedRoute?>(null) }
    // Delegates to the same holder so the dialog below can read and clear the value, while the
    // holder object itself is passed on to the list content.
    var pendingDeleteRoute by pendingDeleteState
    val networkAvailable = rememberNetworkAvailable()
    // The dialog exists only while a route is pending. Dismissing, cancelling and confirming all
    // reset the state to null. On confirm the state is cleared first and onDelete then gets the id
    // of the route captured by let, which still holds after the state changes.
    pendingDeleteRoute?.let { route ->
        AlertDialog(
            onDismissRequest = { pendingDeleteRoute = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingDeleteRoute = null
                        onDelete(route.routeId)
                    },
                    modifier = Modifier.testTag("offline_confirm_delete"),
                ) { Text("删除") }
            },
            dismissButton = {
                TextButton(
                    onClick = { pendingDeleteRoute = null },
                    modifier = Modifier.testTag("offline_cancel_delete"),
                ) { Text("取消") }
            },
            title = { Text("删除离线内容？") },
            text = {
                Text(
                    "将删除此设备上《${route.title}》的已下载内容；之后需要重新下载。已购权益不会因此撤销。",
                )
            },
            modifier = Modifier.testTag("offline_delete_dialog"),
        )
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PtlsColors.pageBackground),
    ) {
        PtlsTopBar(
            title = "离线管理",
            leading = { PtlsCircleBackButton(onClick = onBack) },
        )
        // One scrolling list holds both the capacity bar and the route cards, so the bar scrolls
        // away with the content instead of staying pinned.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                OfflineOccupancyBar(state = state)
            }
            // Built once per pass over the list content and then invoked for each index. It
            // receives pendingDeleteState in place of onDelete, so deletes from the cards have to
            // go through the confirmation dialog above.
            val routeContent = OfflineManagedRouteItemContent(
                state.routes, state, onOpenRoute, onPauseOrCancel, onSupplementDownload, onCheckUpdate,
                networkAvailable, onTextGuide, onHdMap, pendingDeleteState,
            )
            // The lambda given to ItemKeyAt reads routeId from each entry, so keys follow routes
            // rather than positions. LazyColumn requires keys to be unique, so two routes with the
            // same routeId in state.routes would not be accepted.
            items(state.routes.size, key = ItemKeyAt({ (it as OfflineManagedRoute).routeId }, state.routes)) { index ->
                routeContent(this, index)
            }
        }
    }
}

/** Occupied / (occupied + device free), clamped to [0, 1]; drives the capacity bar. */
internal fun occupancyFraction(state: OfflineManagementPageState): Float {
    // Returns 0 when the sum is zero or negative, which avoids dividing by zero. Example: 300
    // bytes occupied and 700 free gives 0.3. The clamp catches odd inputs: 500 occupied with -100
    // free gives 1.25, which becomes 1.
    val total = state.totalOccupiedBytes + state.deviceFreeBytes
    if (total <= 0L) return 0f
    return (state.totalOccupiedBytes.toFloat() / total.toFloat()).coerceIn(0f, 1f)
}

@Composable
private fun OfflineOccupancyBar(state: OfflineManagementPageState) {
    // Shows the occupied and free figures side by side, with a track under them whose fill width
    // is occupancyFraction of the full width.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(PtlsShapes.large)
            .background(PtlsColors.raisedSurface)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = "离线内容占用 ${formatOfflinePackageSize(state.totalOccupiedBytes)}",
                color = PtlsColors.bodyText,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "手机可用 ${formatOfflinePackageSize(state.deviceFreeBytes)}",
                color = PtlsColors.tertiaryText,
                fontSize = 12.sp,
            )
        }
        val fraction = occupancyFraction(state)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .height(7.dp)
                .clip(PtlsShapes.small)
                .background(
                    // Theme-aware capacity-bar track: the dark theme reuses PtlsColors.border,
                    // the light theme uses a translucent tint.
                    if (PtlsColors.isDarkTheme) {
                        PtlsColors.border
                    } else {
                        // Used only in the light theme, as the comment above describes.
                        androidx.compose.ui.graphics.Color(0x141A2D28)
                    },
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // fillMaxWidth(fraction) fixes the width before fillMaxSize runs, so fillMaxSize only
            // stretches the height to the 7dp track. A fraction of 0 draws no fill.
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction)
                    .fillMaxSize()
                    .clip(PtlsShapes.small)
                    .background(PtlsColors.brandGreenLight),
            )
        }
    }
}

/**
 * A stateless card. The caller supplies busy, availability and networkAvailable and wires every
 * lambda, so the card itself never changes any state.
 */
@Composable
internal fun OfflineManagedRouteCard(
    route: OfflineManagedRoute,
    busy: Boolean,
    onOpenRoute: () -> Unit,
    onDelete: () -> Unit,
    onPauseOrCancel: () -> Unit,
    onSupplementDownload: () -> Unit,
    onCheckUpdate: () -> Unit,
    networkAvailable: Boolean,
    availability: OfflineAssetAvailability,
    onTextGuide: () -> Unit,
    onHdMap: () -> Unit,
) {
    // clickable comes before padding, so the whole card, padding included, opens the route. It is
    // disabled while busy.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(PtlsShapes.large)
            .background(PtlsColors.raisedSurface)
            .clickable(enabled = !busy, onClick = onOpenRoute)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(PtlsShapes.medium)
                    .background(PtlsColors.brandGreen.copy(alpha = 0.10f)),
                contentAlignment = Alignment.Center,
            ) {
                PtlsFinalIcon(
                    icon = PtlsFinalIcon.Map,
                    modifier = Modifier.size(17.dp),
                    tint = PtlsColors.brandGreen,
                )
            }
            Column(modifier = Modifier.padding(start = 10.dp).weight(1f)) {
                Text(
                    text = route.title,
                    color = PtlsColors.bodyText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    modifier = Modifier.padding(top = 1.dp),
                    text = offlineRouteSubtitle(route),
                    color = PtlsColors.tertiaryText,
                    fontSize = 12.sp,
                )
            }
            OfflineStatusBadge(route = route)
        }
        // Routes that are not downloading show a version-check row. Downloading routes show a
        // progress track and the remaining-time text in its place.
        if (route.status != OfflineRouteStatus.DOWNLOADING) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 3.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Disabled while busy or while a check is already CHECKING, so repeated taps
                // cannot start overlapping checks. The test tag carries routeId, so each card's
                // button can be told apart.
                TextButton(
                    onClick = onCheckUpdate,
                    modifier = Modifier.testTag("offline-check-update-${route.routeId}"),
                    enabled = !busy && route.versionCheck != OfflineVersionCheck.CHECKING,
                ) {
                    // The first label appears only for UNCHECKED. Every other check state,
                    // including a finished one, shows the second label.
                    Text(if (route.versionCheck == OfflineVersionCheck.UNCHECKED) "检查更新" else "重新检查")
                }
                // offlineVersionCheckMessage may return null, for example when it has nothing to
                // report. orEmpty keeps the row's layout and shows blank text in that case.
                Text(
                    text = offlineVersionCheckMessage(
                        check = route.versionCheck,
                        online = networkAvailable,
                    ).orEmpty(),
                    color = PtlsColors.tertiaryText,
                    fontSize = 11.sp,
                )
            }
        } else {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
                    .height(7.dp)
                    .clip(PtlsShapes.small)
                    .background(PtlsColors.border),
                contentAlignment = Alignment.TopStart,
            ) {
                // A null progressPercent draws an empty bar. Example: 45 becomes a fill of 0.45 of
                // the track width.
                Box(
                    modifier = Modifier
                        .fillMaxWidth((route.progressPercent ?: 0) / 100f)
                        .fillMaxSize()
                        .clip(PtlsShapes.small)
                        .background(PtlsColors.info),
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 5.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = "Wi-Fi 下载中 · ${route.remainingTimeText.orEmpty()}",
                    color = PtlsColors.tertiaryText,
                    fontSize = 12.sp,
                )
            }
        }
        // Asset shortcuts appear only when the route is not downloading and availability.any is
        // true, so a card with no assets gets no empty row.
        if (route.status != OfflineRouteStatus.DOWNLOADING && availability.any) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                if (availability.textGuide) {
                    OfflineActionButton(
                        text = "全程攻略",
                        modifier = Modifier
                            .weight(1f)
                            .testTag("offline-text-guide-${route.routeId}"),
                        icon = PtlsFinalIcon.Document,
                        enabled = !busy,
                        onClick = onTextGuide,
                    )
                } else {
                    // A weighted Spacer stands in for a missing button, so the other button keeps
                    // half the width and stays on its own side.
                    Spacer(Modifier.weight(1f))
                }
                if (availability.highResolutionMap) {
                    OfflineActionButton(
                        text = "高清线路图",
                        modifier = Modifier
                            .weight(1f)
                            .testTag("offline-hd-map-${route.routeId}"),
                        icon = PtlsFinalIcon.Map,
                        enabled = !busy,
                        onClick = onHdMap,
                    )
                } else {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The when covers all four statuses. Every branch ends with an 88dp delete button
            // carrying the same test tag, and that button is disabled and relabelled while busy.
            when (route.status) {
                OfflineRouteStatus.DOWNLOADING -> {
                    // No enabled argument is given, so this button keeps the default of enabled
                    // even while busy.
                    OfflineActionButton(
                        text = "暂停",
                        modifier = Modifier.weight(1f),
                        icon = PtlsFinalIcon.Close,
                        onClick = onPauseOrCancel,
                    )
                    OfflineActionButton(
                        text = if (busy) "删除中" else "取消",
                        modifier = Modifier
                            .width(88.dp)
                            .testTag("offline-delete-${route.routeId}"),
                        icon = PtlsFinalIcon.Trash,
                        enabled = !busy,
                        danger = true,
                        onClick = onDelete,
                    )
                }

                // PARTIAL uses the filled style for the supplement action. HAS_UPDATE below uses
                // the same callback and test tag but the outlined style with a map icon.
                OfflineRouteStatus.PARTIAL -> {
                    OfflineActionButton(
                        text = "查看线路并重新下载",
                        modifier = Modifier
                            .weight(1f)
                            .testTag("offline-supplement-${route.routeId}"),
                        icon = PtlsFinalIcon.Refresh,
                        enabled = !busy,
                        filled = true,
                        onClick = onSupplementDownload,
                    )
                    OfflineActionButton(
                        text = if (busy) "删除中" else "删除",
                        modifier = Modifier
                            .width(88.dp)
                            .testTag("offline-delete-${route.routeId}"),
                        icon = PtlsFinalIcon.Trash,
                        enabled = !busy,
                        danger = true,
                        onClick = onDelete,
                    )
                }

                OfflineRouteStatus.HAS_UPDATE -> {
                    OfflineActionButton(
                        text = "查看并重新下载",
                        modifier = Modifier
                            .weight(1f)
                            .testTag("offline-supplement-${route.routeId}"),
                        icon = PtlsFinalIcon.Map,
                        enabled = !busy,
                        onClick = onSupplementDownload,
                    )
                    OfflineActionButton(
                        text = if (busy) "删除中" else "删除",
                        modifier = Modifier
                            .width(88.dp)
                            .testTag("offline-delete-${route.routeId}"),
                        icon = PtlsFinalIcon.Trash,
                        enabled = !busy,
                        danger = true,
                        onClick = onDelete,
                    )
                }

                OfflineRouteStatus.UP_TO_DATE -> {
                    // With no primary action, a weighted Spacer pushes the delete button to the
                    // right edge.
                    Spacer(Modifier.weight(1f))
                    OfflineActionButton(
                        text = if (busy) "删除中" else "删除",
                        modifier = Modifier
                            .width(88.dp)
                            .testTag("offline-delete-${route.routeId}"),
                        icon = PtlsFinalIcon.Trash,
                        enabled = !busy,
                        danger = true,
                        onClick = onDelete,
                    )
                }
            }
        }
    }
}

/**
 * Example for a finished route: composition, then " · ", then the formatted downloadedBytes, then
 * " · ", then downloadedAtText followed by " 下载". For DOWNLOADING the subtitle shows the formatted
 * downloaded and total sizes instead.
 */
internal fun offlineRouteSubtitle(route: OfflineManagedRoute): String {
    return when (route.status) {
        OfflineRouteStatus.DOWNLOADING ->
            "下载中 · ${formatOfflinePackageSize(route.downloadedBytes)} / ${formatOfflinePackageSize(route.totalBytes)}"

        else -> buildString {
            append(route.composition)
            append(" · ")
            append(formatOfflinePackageSize(route.downloadedBytes))
            // The date part and its separator are left out when downloadedAtText is null.
            route.downloadedAtText?.let { downloadedAtText ->
                append(" · ")
                append(downloadedAtText)
                append(" 下载")
            }
        }
    }
}

@Composable
private fun OfflineStatusBadge(route: OfflineManagedRoute) {
    // The when has to stay exhaustive over OfflineRouteStatus, so a new status needs a colour
    // here. PARTIAL shares the info colour with DOWNLOADING, and the badge text comes from
    // offlineRouteStatusText.
    val color = when (route.status) {
        OfflineRouteStatus.UP_TO_DATE -> PtlsColors.success
        OfflineRouteStatus.DOWNLOADING -> PtlsColors.info
        OfflineRouteStatus.HAS_UPDATE -> PtlsColors.warning
        OfflineRouteStatus.PARTIAL -> PtlsColors.info
    }
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            modifier = Modifier
                .background(color.copy(alpha = 0.13f), PtlsShapes.pill)
                .padding(horizontal = 8.dp, vertical = 2.dp),
            text = offlineRouteStatusText(route),
            color = color,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun OfflineActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: PtlsFinalIcon? = null,
    enabled: Boolean = true,
    filled: Boolean = false,
    danger: Boolean = false,
) {
    // danger is checked first, so a button that is both danger and filled gets the error colour.
    val contentColor = when {
        danger -> PtlsColors.error
        filled -> Color.White
        else -> PtlsColors.brandGreen
    }
    // The outer Box carries the click area and a minimum height of PtlsSizes.touchTarget minus
    // 4dp. The drawn row inside is only 34dp tall, so the area that reacts to taps can be taller
    // than the visible button.
    Box(
        modifier = modifier
            .heightIn(min = PtlsSizes.touchTarget - 4.dp)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(34.dp)
                .clip(PtlsShapes.small)
                .then(if (filled) Modifier.background(PtlsColors.brandGreenLight) else Modifier)
                .border(
                    width = if (filled) 0.dp else 1.5.dp,
                    color = if (danger) PtlsColors.error.copy(alpha = 0.30f) else PtlsColors.brandGreen.copy(alpha = 0.35f),
                    shape = PtlsShapes.small,
                )
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 5dp gap is added only together with the icon, so buttons without an icon show
            // just their text, centred.
            if (icon != null) {
                PtlsFinalIcon(
                    icon = icon,
                    modifier = Modifier.size(13.dp),
                    tint = contentColor,
                )
                Spacer(Modifier.width(5.dp))
            }
            Text(
                text = text,
                color = contentColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

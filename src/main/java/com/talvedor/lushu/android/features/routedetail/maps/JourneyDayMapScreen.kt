package com.talvedor.lushu.android.features.routedetail.maps

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.talvedor.lushu.android.core.config.DisplayPreferenceStore
import com.talvedor.lushu.android.core.network.NativeJourneyMetrics
import com.talvedor.lushu.android.features.routedetail.JourneyCopy
import com.talvedor.lushu.android.features.routedetail.formatMetricDistanceMeters
import com.talvedor.lushu.android.features.routedetail.journeyUnit

private const val GUIDE_ANCHOR_DAY_SWITCHER = "journey-day-switcher"
private const val GUIDE_ANCHOR_NAV_ACTION = "journey-nav-action"
private const val GUIDE_ANCHOR_POI_PANEL = "journey-poi-panel"

const val MAP_NAVIGATION_OFFLINE_HINT = "没有网络，暂时不能导航"
const val OFFLINE_BASEMAP_UNAVAILABLE_HINT = "没有网络，地图背景无法显示"
const val OFFLINE_READING_READY = false

private val LOCATION_BANNER_GAP = 8.dp
private val LOCKED_RAIL_GAP = 8.dp
private val MAP_FLOATING_PILL_END_MARGIN = 16.dp
private val RAIL_DEFAULT_TOP = 168.dp
private val RAIL_BUTTON = 44.dp
private val RAIL_VISUAL = 40.dp
private val RAIL_GAP = 9.dp

// Three rail buttons with a gap between each pair.
private val RAIL_HEIGHT = RAIL_BUTTON * 3 + RAIL_GAP * 2

fun journeyDayMapMetricCopy(
    poiCount: Int,
    canLoadPOI: Boolean,
): JourneyDayMapMetricCopy =
    if (canLoadPOI) {
        JourneyDayMapMetricCopy("$poiCount 个游玩点", "当天路线")
    } else {
        JourneyDayMapMetricCopy("路线预览", "游玩点解锁后查看")
    }

/**
 * Distance is shown only when metrics are available and distanceMeters is non-null; otherwise the
 * not-loaded text is shown.
 */
fun journeyDayMetricsCopy(metrics: NativeJourneyMetrics): JourneyDayMapMetricCopy =
    JourneyDayMapMetricCopy(
        "今日 ${metrics.poiCount} 个游玩点",
        metrics.distanceMeters
            ?.takeIf { metrics.available }
            ?.let { "${formatMetricDistanceMeters(it)}km" }
            ?: "里程没加载出来",
    )

fun journeyDayHeaderMetricCopy(
    mileageText: String,
    drivingDurationText: String,
    poiCount: Int,
    fallback: JourneyDayMapMetricCopy,
): JourneyDayMapMetricCopy {
    val normalizedMileage = mileageText.trim()
    // A blank mileage returns the whole fallback, so a duration or POI count alone is never shown.
    if (normalizedMileage.isBlank()) return fallback
    // Blank parts are dropped, and so is a zero or negative POI count. For example, "2小时" and 3
    // give "2小时 · 3 个点"; "" and 0 fall back to the fallback subtitle.
    val remainingParts =
        listOf(
            drivingDurationText.trim(),
            poiCount.takeIf { it > 0 }?.let { "$it 个点" }.orEmpty(),
        ).filter { it.isNotBlank() }
    return JourneyDayMapMetricCopy(
        normalizedMileage,
        remainingParts.joinToString(" · ").ifBlank { fallback.subtitle },
    )
}

/**
 * An enabled action always reads "开始导航", whatever its own label says.
 */
fun journeyPoiPanelNavLabel(copy: JourneyDayNavigationActionCopy): String =
    if (copy.enabled) {
        "开始导航"
    } else {
        copy.label
    }

fun journeyDaySwitchGuideCopy(
    dayIndex: Int,
    unit: String,
): JourneyDaySwitchGuideCopy =
    if (unit == "条") {
        JourneyDaySwitchGuideCopy(
            "切换查看每条玩法",
            "点顶部的“第 $dayIndex 条”，展开玩法列表，切换查看其他玩法。",
        )
    } else {
        JourneyDaySwitchGuideCopy(
            "切换查看每一天",
            "点顶部的“第 $dayIndex 天”，展开天数列表，切换查看其他天。",
        )
    }

fun journeyDayNavigationActionCopy(
    hasDayAccess: Boolean,
    canPrepareNavigation: Boolean,
    isLoading: Boolean,
    hasRoute: Boolean,
    playUnit: Boolean = false,
    networkAvailable: Boolean = true,
    offlineMode: Boolean = false,
    isSignedIn: Boolean = true,
): JourneyDayNavigationActionCopy =
    when {
        // Day access is checked first, so a locked day always shows the unlock label and is never
        // enabled, whatever the sign-in or network state.
        !hasDayAccess -> JourneyDayNavigationActionCopy("解锁后可导航", false)
        // Not being signed in does not disable the action by itself: it stays enabled only when
        // not in offline mode, navigation can be prepared and a route exists.
        !isSignedIn ->
            JourneyDayNavigationActionCopy(
                "登录后可导航",
                !offlineMode && canPrepareNavigation && hasRoute,
            )
        // The offline hint appears only when the network is down; otherwise the generic "needs
        // network" label is shown.
        !canPrepareNavigation ->
            JourneyDayNavigationActionCopy(
                if (!networkAvailable) MAP_NAVIGATION_OFFLINE_HINT else "导航需联网准备",
                false,
            )
        // Loading is checked only after access, sign-in and preparation pass; the final branch is
        // enabled only when a route exists.
        isLoading -> JourneyDayNavigationActionCopy("准备导航中", false)
        else -> JourneyDayNavigationActionCopy(JourneyCopy.startNavigationLabel(playUnit), hasRoute)
    }

/** 日程 / 玩法路线地图：按大字号设置调整字体缩放后展示当天地图内容。 */
@Composable
fun JourneyDayMapScreen(
    initialDayIndex: Int,
    mode: Int,
    mapTitle: String?,
    journeyId: String,
    dayLabel: String?,
    dayNumber: Int,
    dayTitle: String,
    mileageText: String,
    drivingDurationText: String,
    journeyType: Int,
    isPreview: Boolean,
    isFree: Boolean,
    dayUnlocked: Boolean,
    lockedDayIndices: List<Int>,
    hasRoute: Boolean,
    poiCount: Int,
    viewModel: JourneyDayMapViewModel,
    dailyMetricsViewModel: JourneyDayMetricsViewModel,
    onBack: () -> Unit,
    onPoiClick: (String) -> Unit,
    onUnlock: () -> Unit,
    onSignIn: () -> Unit = {},
    playUnit: Boolean = false,
) {
    val density = LocalDensity.current
    val effectiveFontScale =
        journeyMapEffectiveFontScale(DisplayPreferenceStore.rememberLargeTextEnabled(), density.fontScale)
    // A separate switcher view model per day index, journey type and preview state.
    val switcherKey = "schedule-days-$initialDayIndex-$journeyType-$isPreview"
    // Throws IllegalStateException when no owner is provided.
    val owner =
        checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        }
    // The same key within this owner returns the same instance.
    val switcherViewModel: JourneyDaySwitcherViewModel =
        androidx.lifecycle.viewmodel.compose.viewModel(
            viewModelStoreOwner = owner,
            key = switcherKey,
        )
    // Only the font scale is overridden, so text sizes inside follow the effective scale while dp
    // sizes are unchanged.
    CompositionLocalProvider(LocalDensity provides Density(density.density, effectiveFontScale)) {
        // The large-text flag passed here is true when the effective scale is at least 1.2.
        JourneyDayMapScreenContent(
            initialDayIndex,
            mode,
            mapTitle,
            journeyId,
            dayLabel,
            dayNumber,
            dayTitle,
            mileageText,
            drivingDurationText,
            journeyType,
            isPreview,
            isFree,
            dayUnlocked,
            lockedDayIndices,
            hasRoute,
            poiCount,
            viewModel,
            dailyMetricsViewModel,
            switcherViewModel,
            onBack,
            onPoiClick,
            onUnlock,
            onSignIn,
            effectiveFontScale >= 1.2f,
            journeyUnit(playUnit, journeyType),
        )
    }
}

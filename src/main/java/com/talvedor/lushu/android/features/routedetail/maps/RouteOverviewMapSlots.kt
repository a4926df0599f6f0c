/*
 * Supplies reusable composable slot lambdas for the route detail maps: a loading spinner, a
 * no-track message, and fallback content for the overview, niche overview, niche route and
 * single-day maps. Each fallback pairs a text lambda with a wrapper that passes that lambda to
 * MapCenter. The text lambdas call AMapBootstrap.unavailableReason() each time they compose, and
 * show their own fixed message only when that reason is empty.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.talvedor.lushu.android.core.map.AMapBootstrap
import com.talvedor.lushu.android.ui.theme.PtlsColors

/**
 * Each slot is one lambda instance stored in a val, so every caller gets the same object.
 */
internal object RouteOverviewMapSlots {
    internal val loading: @Composable () -> Unit = {
        CircularProgressIndicator(color = PtlsColors.brandGreen)
    }

    internal val noTrack: @Composable () -> Unit = {
        Text(
            "暂无轨迹",
            color = PtlsColors.secondaryText,
        )
    }

    /**
     * The lambda reads overviewFallbackText only when it runs, so it still works even though that
     * property is declared below it.
     */
    internal val overviewFallback: @Composable () -> Unit = {
        MapCenter(overviewFallbackText)
    }

    internal val overviewFallbackText: @Composable () -> Unit = {
        // Falls back to a fixed message when the map SDK reports no reason.
        val reason = AMapBootstrap.unavailableReason()
        Text(
            reason.ifEmpty { "当前线路暂无总览路线数据" },
            color = PtlsColors.secondaryText,
        )
    }

    /**
     * Its body matches overviewFallbackText, so both show the same message for the same reason.
     */
    internal val nicheOverviewFallbackText: @Composable () -> Unit = {
        val reason = AMapBootstrap.unavailableReason()
        Text(
            reason.ifEmpty { "当前线路暂无总览路线数据" },
            color = PtlsColors.secondaryText,
        )
    }

    internal val nicheOverviewFallback: @Composable () -> Unit = {
        MapCenter(nicheOverviewFallbackText)
    }

    internal val nicheRouteFallbackText: @Composable () -> Unit = {
        val reason = AMapBootstrap.unavailableReason()
        Text(
            reason.ifEmpty { "该玩法暂无线路轨迹数据" },
            color = PtlsColors.secondaryText,
        )
    }

    internal val nicheRouteFallback: @Composable () -> Unit = {
        MapCenter(nicheRouteFallbackText)
    }

    internal val dayFallbackText: @Composable () -> Unit = {
        val reason = AMapBootstrap.unavailableReason()
        Text(
            reason.ifEmpty { "该天暂无线路轨迹数据" },
            color = PtlsColors.secondaryText,
        )
    }

    internal val dayFallback: @Composable () -> Unit = {
        MapCenter(dayFallbackText)
    }
}

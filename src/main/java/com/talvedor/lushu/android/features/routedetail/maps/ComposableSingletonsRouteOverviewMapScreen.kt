package com.talvedor.lushu.android.features.routedetail.maps

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.talvedor.lushu.android.core.map.AMapBootstrap
import com.talvedor.lushu.android.ui.theme.PtlsColors

/**
 * Each composable lambda is created once when the object initializes and then reused.
 */
internal object `ComposableSingletons$RouteOverviewMapScreenKt` {
    internal val `lambda$_1171944757`: @Composable () -> Unit = {
        CircularProgressIndicator(color = PtlsColors.brandGreen)
    }

    /**
     * Fixed text that, unlike the others, never looks up an unavailable reason.
     */
    internal val `lambda$464525059`: @Composable () -> Unit = {
        Text(
            "暂无轨迹",
            color = PtlsColors.secondaryText,
        )
    }

    /**
     * The reference is read only when this lambda runs, after the whole object is initialized, so
     * pointing at a property declared further down is fine.
     */
    internal val `lambda$582984477`: @Composable () -> Unit = {
        MapCenter(`lambda$686652727`)
    }

    internal val `lambda$686652727`: @Composable () -> Unit = {
        // Falls back to a fixed message when the map SDK reports no reason.
        val reason = AMapBootstrap.unavailableReason()
        Text(
            reason.ifEmpty { "当前线路暂无总览路线数据" },
            color = PtlsColors.secondaryText,
        )
    }

    /**
     * Any non-empty reason replaces the route-overview fallback text.
     */
    internal val `lambda$_1113572341`: @Composable () -> Unit = {
        val reason = AMapBootstrap.unavailableReason()
        Text(
            reason.ifEmpty { "当前线路暂无总览路线数据" },
            color = PtlsColors.secondaryText,
        )
    }

    internal val `lambda$315481829`: @Composable () -> Unit = {
        MapCenter(`lambda$_1113572341`)
    }

    /**
     * Same pattern, with fallback wording for a play's track.
     */
    internal val `lambda$_1519701995`: @Composable () -> Unit = {
        val reason = AMapBootstrap.unavailableReason()
        Text(
            reason.ifEmpty { "该玩法暂无线路轨迹数据" },
            color = PtlsColors.secondaryText,
        )
    }

    internal val `lambda$_168695685`: @Composable () -> Unit = {
        MapCenter(`lambda$_1519701995`)
    }

    /**
     * Same pattern, with fallback wording for a single day's track.
     */
    internal val `lambda$1323083628`: @Composable () -> Unit = {
        val reason = AMapBootstrap.unavailableReason()
        Text(
            reason.ifEmpty { "该天暂无线路轨迹数据" },
            color = PtlsColors.secondaryText,
        )
    }

    internal val `lambda$1323686982`: @Composable () -> Unit = {
        MapCenter(`lambda$1323083628`)
    }
}

package com.talvedor.lushu.android.features.home.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.talvedor.lushu.android.ui.theme.PtlsColors

/** Shared composable slots used by the home overview map screen. */
internal object ComposableSingletonsHomeOverviewMapScreenKt {
    /**
     * A null contentDescription marks this search icon as decorative, so screen readers skip it.
     */
    internal val lambdaNeg1210877061: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
        )
    }
    internal val lambdaNeg1383291142: @Composable () -> Unit = {
        Text(text = "搜索线路")
    }

    /**
     * This spinner and the next one are identical, both tinted BrandGreen.
     */
    internal val lambda256244820: @Composable () -> Unit = {
        CircularProgressIndicator(
            color = PtlsColors.BrandGreen,
        )
    }
    internal val lambda1953167677: @Composable () -> Unit = {
        CircularProgressIndicator(
            color = PtlsColors.BrandGreen,
        )
    }
    /**
     * The RowScope receiver means this slot fits only where RowScope content is expected. The same
     * applies to lambda819728638.
     */
    internal val lambda1047945876: @Composable RowScope.() -> Unit = {
        Text(text = "定位并加载附近线路")
    }
    /**
     * Empty-result message, drawn in SecondaryText instead of the default colour.
     */
    internal val lambda1269809849: @Composable () -> Unit = {
        Text(
            text = "当前位置附近暂无线路",
            color = PtlsColors.SecondaryText,
        )
    }
    internal val lambda819728638: @Composable RowScope.() -> Unit = {
        Text(text = "重新加载")
    }
    /**
     * Unlike the search icon, the back icon has a description, "返回", so accessibility services
     * announce it.
     */
    internal val lambda1170283901: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            tint = PtlsColors.InverseText,
        )
    }
}

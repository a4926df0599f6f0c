/*
 * Holds ready-made composable lambdas for the home overview map screen: a search icon and label,
 * brand-green progress spinners, button labels, an empty-state note and a back arrow. Because each
 * one is a val on an object, the lambda is created once and that same instance is handed to every
 * caller that uses it.
 */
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
internal object HomeOverviewMapSlots {
    /**
     * contentDescription is null, so accessibility services skip this icon, and any spoken label
     * has to come from the surrounding component.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
        )
    }
    internal val searchRoutesLabel: @Composable () -> Unit = {
        Text(text = "搜索线路")
    }

    internal val loadingSpinner: @Composable () -> Unit = {
        CircularProgressIndicator(
            color = PtlsColors.BrandGreen,
        )
    }
    internal val loadingSpinnerCopy: @Composable () -> Unit = {
        CircularProgressIndicator(
            color = PtlsColors.BrandGreen,
        )
    }
    /**
     * The RowScope receiver means this slot fits only where RowScope content is expected. The same
     * applies to reloadLabel.
     */
    internal val locateAndLoadLabel: @Composable RowScope.() -> Unit = {
        Text(text = "定位并加载附近线路")
    }
    /**
     * This is the only text slot given an explicit colour, SecondaryText; the other labels use
     * whatever content colour their container provides.
     */
    internal val noNearbyRoutesNote: @Composable () -> Unit = {
        Text(
            text = "当前位置附近暂无线路",
            color = PtlsColors.SecondaryText,
        )
    }
    internal val reloadLabel: @Composable RowScope.() -> Unit = {
        Text(text = "重新加载")
    }
    /**
     * Unlike searchIcon, this icon has a content description that screen readers announce, and its
     * tint is fixed to InverseText instead of following the surrounding content colour.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            tint = PtlsColors.InverseText,
        )
    }
}

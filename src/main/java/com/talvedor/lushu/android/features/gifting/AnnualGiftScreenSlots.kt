package com.talvedor.lushu.android.features.gifting

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.talvedor.lushu.android.ui.theme.PtlsColors

/**
 * Extracted non-capturing composable lambdas for AnnualGiftScreen.
 *
 * Contains:
 * - the back icon of the top bar
 * - the "gift record" and "reload" text button labels
 */
internal val annualGiftBackIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回",
        tint = PtlsColors.bodyText,
    )
}

/**
 * The RowScope receiver fits a button's content slot. No color is set, so this label takes the
 * button's content color, unlike the green record label below.
 */
internal val reloadLabelLambda: @Composable RowScope.() -> Unit = {
    Text(text = "重新加载")
}

internal val giftRecordLabelLambda: @Composable RowScope.() -> Unit = {
    Text(text = "赠送记录", color = PtlsColors.brandGreen)
}

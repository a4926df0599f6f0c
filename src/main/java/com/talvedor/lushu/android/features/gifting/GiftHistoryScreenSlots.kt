package com.talvedor.lushu.android.features.gifting

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.talvedor.lushu.android.ui.theme.PtlsColors

/**
 * Extracted non-capturing composable lambda for GiftHistoryScreen.
 *
 * Contains:
 * - the back icon of the top bar
 */
internal val giftHistoryBackIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回",
        tint = PtlsColors.bodyText,
    )
}

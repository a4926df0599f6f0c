/*
 * Draws two small listing widgets with Compose: a fixed 88 dp rounded cover tile and a bordered
 * text pill. The cover loads coverUrl through Coil's SubcomposeAsyncImage, shows a tinted empty
 * box while loading, and falls back to a gift icon when the URL is null or blank or the load
 * fails. Both pick their green tone from PtlsColors.isDarkTheme, so they follow the current theme.
 */
package com.talvedor.lushu.android.features.listings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.theme.PtlsColors

private val FILTER_TONE = Color(0xFF2F7266)
private val BENEFIT_COVER_SIZE = 88.dp

@Composable
internal fun BenefitCover(coverUrl: String?) {
    val shape = RoundedCornerShape(10.dp)
    // The same translucent bg sits under the tile, the loading box and the fallback, so the tile
    // keeps one tint in every state.
    val bg = if (PtlsColors.isDarkTheme) Color(0xFF8FC4A5).copy(alpha = 0.12f) else Color(0xFF376E64).copy(alpha = 0.10f)
    val icon = if (PtlsColors.isDarkTheme) PtlsColors.brandGreenPale else PtlsColors.brandGreen
    // Gift placeholder shown when there is no cover or it fails to load.
    val fallback: @Composable () -> Unit = {
        Box(modifier = Modifier.fillMaxSize().background(bg), contentAlignment = Alignment.Center) {
            PtlsFinalIcon(PtlsFinalIcon.Gift, modifier = Modifier.size(32.dp), tint = icon)
        }
    }
    // clip(shape) comes before background and the image, so the cropped picture also gets the 10
    // dp rounded corners.
    Box(
        modifier = Modifier.size(BENEFIT_COVER_SIZE).clip(shape).background(bg),
        contentAlignment = Alignment.TopStart,
    ) {
        // isNullOrBlank treats null, empty and whitespace-only URLs alike and skips the image
        // request entirely.
        if (coverUrl.isNullOrBlank()) fallback()
        else SubcomposeAsyncImage(
            model = coverUrl,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            loading = { Box(Modifier.fillMaxSize().background(bg)) },
            error = { fallback() },
            contentScale = ContentScale.Crop,
        )
    }
}

@Composable
internal fun BenefitDetailPill(modifier: Modifier = Modifier) {
    val color = if (PtlsColors.isDarkTheme) PtlsColors.brandGreenPale else PtlsColors.brandGreen
    // RoundedCornerShape(999.dp) exceeds half the pill's height, so the border ends are fully
    // rounded into a capsule; border is applied before padding, so the padding sits inside the
    // outline.
    Text(
        "查看详情",
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        modifier = modifier
            .border(1.3.dp, FILTER_TONE.copy(alpha = 0.25f), RoundedCornerShape(999.dp))
            .padding(horizontal = 16.dp, vertical = 7.dp),
    )
}

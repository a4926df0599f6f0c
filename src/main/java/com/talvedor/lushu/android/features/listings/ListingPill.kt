/*
 * Three composables draw short labels as rounded chips. ListingPill is a pale tinted pill whose
 * text color follows the theme, while the private GreenPill and Tag use solid brand-green
 * backgrounds.
 */
package com.talvedor.lushu.android.features.listings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.theme.PtlsColors

/**
 * Applied only at 8% alpha, so the tint is the same in both themes.
 */
private val FILTER_TONE = Color(0xFF2F7266)
@Composable
internal fun ListingPill(label: String) {
    val accent = if (PtlsColors.isDarkTheme) PtlsColors.brandGreenPale else PtlsColors.brandGreen
    // Clip comes before background so the fill is rounded, and the 999dp radius is clamped to half
    // the height, giving fully round ends.
    Box(
        Modifier
            .height(32.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(FILTER_TONE.copy(alpha = 0.08f))
            .padding(horizontal = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A single line keeps long labels inside the fixed 32dp height.
        Text(label, color = accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

@Composable
private fun GreenPill(label: String) {
    // Solid brand-green fill with surface-colored text, 4dp shorter than ListingPill.
    Box(
        Modifier
            .height(28.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(PtlsColors.brandGreen)
            .padding(horizontal = 13.dp),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = PtlsColors.surface, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold) }
}

@Composable
private fun Tag(label: String) {
    // With no fixed height, the tag sizes to its 9sp text plus 2dp of vertical padding.
    Text(
        label,
        color = PtlsColors.brandGreenDark,
        fontSize = 9.sp,
        fontWeight = FontWeight.ExtraBold,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(PtlsColors.brandGreenPale)
            .padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

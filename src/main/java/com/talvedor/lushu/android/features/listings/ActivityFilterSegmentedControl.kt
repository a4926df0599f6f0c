/*
 * Draws a row of equal-width filter segments for a nullable ActivityStatus, where null means the
 * "all" segment and each enum entry gets its own segment. The caller owns the selection: the
 * control only reports taps through onSelect and highlights whichever segment matches the status
 * it is given. The selected segment gets a shadow, a gradient fill and inverse-coloured extra-bold
 * text.
 */
package com.talvedor.lushu.android.features.listings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.theme.PtlsColors

/**
 * Shared tint for the track background and the selected segment's shadow, always used at low
 * alpha.
 */
private val FILTER_TONE = Color(0xFF2F7266)

// Segmented filter: an "all" segment followed by one segment per activity status.
@Composable
internal fun ActivityFilterSegmentedControl(
    status: ActivityStatus?,
    onSelect: (ActivityStatus?) -> Unit,
) {
    // Taller bar for large font scales, smaller text on narrow screens.
    val largeFont = LocalDensity.current.fontScale >= 1.2f
    // The cutoff is strict, so a width of 359 dp is compact and 360 dp is not.
    val compact = LocalConfiguration.current.screenWidthDp < 360
    Row(
        Modifier
            .fillMaxWidth()
            .height(if (largeFont) 56.dp else 48.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(FILTER_TONE.copy(alpha = 0.08f))
            .padding(3.dp),
    ) {
        val s = if (compact) 12.sp else 13.sp
        // This segment is highlighted only when status is null, so at most one segment is ever
        // selected, and tapping it sends null.
        ActivityFilterSegment("全部", status == null, s, Modifier.weight(1f)) { onSelect(null) }
        // Segments follow the enum's declaration order, and each has weight 1f, so with three
        // entries every segment takes a quarter of the row.
        ActivityStatus.entries.forEach { item ->
            ActivityFilterSegment(item.label, status == item, s, Modifier.weight(1f)) {
                onSelect(item)
            }
        }
    }
}

@Composable
private fun ActivityFilterSegment(
    label: String,
    selected: Boolean,
    fontSize: TextUnit,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(10.dp)
    // Only unselected text uses this theme-dependent colour.
    val base = if (PtlsColors.isDarkTheme()) PtlsColors.brandGreenPale else PtlsColors.brandGreen
    // The shadow comes before clip so it is drawn outside the rounded shape instead of being cut
    // off.
    Box(
        modifier
            .fillMaxSize()
            .then(if (selected) Modifier.shadow(4.dp, shape, clip = false, ambientColor = FILTER_TONE.copy(alpha = 0.28f), spotColor = FILTER_TONE.copy(alpha = 0.28f)) else Modifier)
            .clip(shape)
            .then(
                if (selected) {
                    Modifier.background(
                        Brush.linearGradient(listOf(PtlsColors.brandGreenLight, PtlsColors.brandMountain)),
                        shape,
                    )
                } else {
                    // Unselected segments add no fill, so the track background shows through.
                    Modifier
                },
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // One line with an ellipsis keeps long labels from overflowing the fixed-height bar.
        Text(
            label,
            color = if (selected) PtlsColors.inverseText else base,
            fontSize = fontSize,
            fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

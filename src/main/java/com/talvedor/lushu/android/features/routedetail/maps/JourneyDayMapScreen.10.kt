package com.talvedor.lushu.android.features.routedetail.maps

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.theme.PtlsShapes

// Navigation card: an icon tile beside a title, an optional badge and a subtitle.
// An inactive card is dimmed and not clickable; a badge also adds an accent border.
@Composable
private fun NavigationCard(
    title: String,
    subtitle: String,
    icon: PtlsFinalIcon,
    badge: String?,
    active: Boolean,
    palette: JourneyMapPalette,
    onClick: () -> Unit,
) {
    // One alpha dims every part of an inactive card: 1 when active, 0.35 otherwise.
    val alpha = if (active) 1f else 0.35f
    // Modifier order matters here. The shadow is not clipped, so it shows outside the card. The
    // border comes before clip, so its stroke is not trimmed. Clickable follows clip, so the
    // ripple stays inside the rounded shape. The inner padding comes last, so the padded area also
    // takes taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 9.dp)
            .shadow(3.dp, PtlsShapes.large, clip = false)
            .background(palette.raisedSurface, PtlsShapes.large)
            .let { base ->
                if (badge != null) {
                    base.border(2.dp, palette.accent.copy(alpha = if (active) 0.6f else 0.1f), PtlsShapes.large)
                } else {
                    base
                }
            }
            .clip(PtlsShapes.large)
            .clickable(enabled = active) { onClick() }
            .padding(horizontal = 13.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tile fill is a tenth of alpha, so 0.1 when active and 0.035 when inactive.
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(palette.accent.copy(alpha = alpha * 0.1f), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            PtlsFinalIcon(
                icon = icon,
                modifier = Modifier.size(20.dp),
                tint = palette.accent.copy(alpha = alpha),
            )
        }
        // weight(1f) gives the text the width left after the 44dp tile.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = title,
                    color = palette.bodyText.copy(alpha = alpha),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                if (badge != null) {
                    // The badge colour skips alpha, so it stays at full strength even on an
                    // inactive card.
                    Text(text = badge, color = palette.accent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
            Text(
                text = subtitle,
                color = palette.tertiaryText.copy(alpha = alpha),
                fontSize = 12.sp,
            )
        }
    }
}

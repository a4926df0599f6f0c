/*
 * Renders a promotional strip for a benefit membership in listings. It first resolves the strip's
 * text through benefitMembershipStripCopy, then uses that copy's clickable flag to pick one of two
 * exclusive row layouts. The static layout has a fixed dark gradient and ignores onClick. The
 * tappable layout uses theme colours, a gold border, a button role that forwards onClick, and an
 * optional trailing action label.
 */
package com.talvedor.lushu.android.features.listings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.theme.PtlsColors

// This part of the file draws the benefit membership strip card: a plain variant for
// non-clickable strips, and a bordered, clickable variant with an optional action line.
@Composable
fun BenefitMembershipStripCard(
    strip: BenefitMembershipStrip,
    onClick: () -> Unit,
) {
    // A null copy makes the composable emit nothing, so no row is drawn and onClick is never
    // attached.
    val copy = benefitMembershipStripCopy(strip) ?: return
    val shape = RoundedCornerShape(12.dp)

    if (!copy.clickable) {
        // The gradient colours are hard-coded rather than taken from PtlsColors. This branch
        // therefore looks the same in both themes, unlike the clickable branch, which reads
        // isDarkTheme.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(
                    Brush.linearGradient(
                        colors = listOf(Color(0xFF1B2D28), Color(0xFF11231F)),
                    ),
                )
                .padding(horizontal = 14.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            PtlsFinalIcon(
                PtlsFinalIcon.Crown,
                modifier = Modifier.size(19.dp),
                tint = PtlsColors.brandGold,
            )
            // weight(1f) gives the text column whatever width remains after the 19dp icon and the
            // 9dp spacing.
            Column(
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    text = copy.title,
                    color = PtlsColors.inverseText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The subtitle reuses the title colour at 65% alpha, so it reads dimmer on the
                // same background.
                Text(
                    text = copy.subtitle,
                    color = PtlsColors.inverseText.copy(alpha = 0.65f),
                    fontSize = 12.sp,
                )
            }
        }
        // Without this return, the clickable row below would also be drawn under the static one.
        return
    }

    val isDark = PtlsColors.isDarkTheme
    // clip comes before background, border and clickable, so the fill, outline and ripple all
    // follow the 12dp corners. clickable comes before padding, so the 14dp/9dp inset area is also
    // tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(PtlsColors.raisedSurface)
            .border(1.5.dp, PtlsColors.brandGold, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        PtlsFinalIcon(
            PtlsFinalIcon.Crown,
            modifier = Modifier.size(19.dp),
            // Dorado en el tema oscuro; verde accent fuerte en el tema claro.
            tint = if (isDark) PtlsColors.brandGold else PtlsColors.accentDark,
        )
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(copy.title, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, color = PtlsColors.bodyText)
            Text(copy.subtitle, fontSize = 12.sp, color = PtlsColors.tertiaryText)
        }
        // The action text is measured before the weighted column. A long action therefore takes
        // its width first, and the column shrinks to what is left. maxLines = 1 stops the action
        // from wrapping.
        copy.action?.let {
            Text(
                text = it,
                fontSize = 12.sp,
                color = PtlsColors.accentInk,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
            )
        }
    }
}

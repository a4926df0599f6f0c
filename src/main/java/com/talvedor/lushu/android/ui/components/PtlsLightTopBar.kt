/*
 * Draws a top bar with a centered title, an optional back button and optional trailing actions
 * over a vertical gradient. The outer Column paints the gradient. The inner Row lays out a 44dp
 * leading slot, a weighted title column and a 44dp trailing slot. An empty slot is filled with a
 * 44dp spacer, so the title stays centered across the full width. When showStatusBar is true, the
 * bar extends under the status bar, syncs the icon colors and pads its content down.
 */
package com.talvedor.lushu.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.theme.PtlsColors

@Composable
fun PtlsLightTopBar(
    title: String,
    onBack: (() -> Unit)?,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    showStatusBar: Boolean = true,
    actions: (@Composable RowScope.() -> Unit)? = null,
) {
    // The gradient's top color equals the page background in dark theme and is a fixed light tone
    // otherwise; it fades into secondaryBackground at the bottom.
    val brandTop = if (PtlsColors.isDarkTheme()) PtlsColors.pageBackground else Color(0xFFEFE8DA)

    // Status bar icons are only synced when the bar draws under the status bar
    if (showStatusBar) {
        // Passes secondaryBackground, the gradient's bottom color, rather than brandTop.
        SyncStatusBarIcons(PtlsColors.secondaryBackground)
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(brandTop, PtlsColors.secondaryBackground)
                )
            )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (showStatusBar) Modifier.statusBarsPadding() else Modifier)
                .padding(start = 7.dp, top = 1.dp, end = 7.dp, bottom = 5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (onBack != null) {
                // A 44dp touch target holds a 30dp tinted circle; semantics give it a button role
                // and a spoken label for accessibility services.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .semantics { contentDescription = "返回"; role = Role.Button }
                        .clickable(onClick = onBack),
                    contentAlignment = Alignment.Center
                ) {
                    Box(
                        modifier = Modifier
                            .size(30.dp)
                            .background(PtlsColors.bodyText.copy(alpha = 0.06f), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        PtlsFinalIcon(
                            icon = PtlsFinalIcon.Back,
                            modifier = Modifier.size(16.dp),
                            tint = PtlsColors.bodyText
                        )
                    }
                }
            } else {
                // This placeholder matches the trailing slot's width, so the title column stays
                // centered when there is no back action.
                Box(Modifier.size(44.dp))
            }

            // weight(1f) gives the title column all the width left after the two 44dp slots; long
            // text is cut to one ellipsized line.
            Column(
                modifier = Modifier
                    .weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = title,
                    color = PtlsColors.bodyText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // A null, empty or whitespace-only subtitle is skipped, so the bar shows only the
                // title line.
                if (!subtitle.isNullOrBlank()) {
                    Text(
                        text = subtitle,
                        color = PtlsColors.bodyText.copy(alpha = 0.65f),
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
            }

            if (actions != null) {
                // All actions share this single 44dp square.
                Row(
                    modifier = Modifier.size(44.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    actions()
                }
            } else {
                // Mirrors the leading placeholder to keep the title centered.
                Box(Modifier.size(44.dp))
            }
        }
    }
}

/*
 * Shared Compose building blocks for pages: a card ground, a section title row, two top bars and
 * an offline notice. All colors, shapes, spacing and sizes come from the Ptls theme objects, so
 * these pieces follow the app theme and dark mode. Both top bars call SyncStatusBarIcons before
 * they lay out their row, so the status bar icons suit the bar's color. The bars then pad
 * themselves below the status bar inset.
 */
package com.talvedor.lushu.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsElevation
import com.talvedor.lushu.android.ui.theme.PtlsShapes
import com.talvedor.lushu.android.ui.theme.PtlsSizes
import com.talvedor.lushu.android.ui.theme.PtlsSpacing

@Composable
fun PtlsCard(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // The caller's modifier comes first, so any size or margin it sets sits outside the shadow.
    // The lg padding is applied after the surface, so it insets the content inside the drawn
    // ground.
    Box(
        modifier = modifier
            .ptlsCardSurface()
            .padding(PtlsSpacing.lg)
    ) {
        content()
    }
}

/** The card ground of PtlsCard, for layouts that bring their own padding. */
fun Modifier.ptlsCardSurface(): Modifier = this
    .shadow(
        elevation = PtlsElevation.soft,
        shape = PtlsShapes.large,
        clip = false
    )
    .background(
        color = PtlsColors.surfaceCard,
        shape = PtlsShapes.large
    )

@Composable
fun PtlsSectionTitle(
    text: String,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null
) {
    // SpaceBetween pushes trailing to the far end. When trailing is null, the title sits alone at
    // the start.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = PtlsColors.bodyText,
            style = MaterialTheme.typography.labelLarge
        )
        trailing?.invoke()
    }
}

@Composable
fun PtlsTopBar(
    title: String,
    modifier: Modifier = Modifier,
    showStatusBar: Boolean = true,
    maxLines: Int? = null,
    leading: (@Composable RowScope.() -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null
) {
    // With showStatusBar false, this icon sync is skipped, and so is the statusBarsPadding below.
    // The bar then starts at the very top of its slot.
    if (showStatusBar) {
        SyncStatusBarIcons(PtlsColors.secondaryBackground)
    }
    // The gradient runs from the top color to secondaryBackground. In dark theme the top color is
    // pageBackground; otherwise it is a fixed color. The background comes before
    // statusBarsPadding, so the gradient also fills the area behind the status bar. heightIn
    // applies after that padding, so the row below the inset is at least touchTarget tall.
    val barModifier = modifier
        .fillMaxWidth()
        .background(
            brush = Brush.verticalGradient(
                colors = listOf(
                    if (PtlsColors.isDarkTheme()) PtlsColors.pageBackground else Color(0xFFEFE8DA),
                    PtlsColors.secondaryBackground
                )
            )
        )
        .then(if (showStatusBar) Modifier.statusBarsPadding() else Modifier)
        .heightIn(min = PtlsSizes.touchTarget)
        .padding(horizontal = PtlsSpacing.lg)
    Row(
        modifier = barModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The Row measures the unweighted title first and then splits the rest of the width
        // equally between these two weight-1 boxes. This keeps the title centered whatever the
        // leading and trailing widths are. A title that takes the full width leaves both boxes
        // with zero width.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.CenterStart
        ) {
            if (leading != null) {
                // The inner Row gives the RowScope lambda a receiver and lays out several items
                // side by side.
                Row { leading() }
            }
        }
        val titleStyle = MaterialTheme.typography.titleLarge.copy(
            fontWeight = FontWeight.Bold
        )
        Text(
            text = title,
            style = titleStyle,
            color = PtlsColors.bodyText,
            maxLines = maxLines ?: Int.MAX_VALUE,
            overflow = if (maxLines != null) TextOverflow.Ellipsis else TextOverflow.Clip
        )
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.CenterEnd
        ) {
            if (trailing != null) {
                Row { trailing() }
            }
        }
    }
}

/** A top bar on the brand green, for pages whose actions row lays out the back button and title. */
@Composable
fun PtlsBrandTopBar(
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit,
) {
    // The icons are synced to brandGreen, the same color as the background.
    SyncStatusBarIcons(PtlsColors.brandGreen)
    // The actions are passed straight in as the Row content, with none of PtlsTopBar's centering
    // boxes. The horizontal inset is md rather than lg.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(PtlsColors.brandGreen)
            .statusBarsPadding()
            .heightIn(min = PtlsSizes.touchTarget)
            .padding(horizontal = PtlsSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
        content = actions
    )
}

/** A thin notice that the phone is offline and only downloaded content can show. */
@Composable
fun InlineOfflineNotice(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(PtlsColors.surfaceSoft)
            .padding(horizontal = PtlsSpacing.xl, vertical = PtlsSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(PtlsSpacing.md),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon's size reuses the xl spacing token. That is the same value as the row's
        // horizontal padding.
        PtlsFinalIcon(PtlsFinalIcon.WifiOff, Modifier.size(PtlsSpacing.xl), PtlsColors.secondaryText)
        Text(
            text = "没有网络连接，可查看已下载的内容",
            color = PtlsColors.secondaryText,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

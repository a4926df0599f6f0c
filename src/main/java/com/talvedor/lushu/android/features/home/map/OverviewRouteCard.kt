/*
 * Renders one route as a fixed-width card for the home overview map: a cover area with an optional
 * image and badge, a title with metric chips, and a bottom row with a status label and an action
 * pill. Status, status text, metric parts and badge all come from HomeOverviewMapPresentation, so
 * the card only lays them out. Tapping anywhere on the card calls onClick with the whole item. The
 * pill calls onView with only guideId.
 */
package com.talvedor.lushu.android.features.home.map

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.core.image.VariantAsyncImage
import com.talvedor.lushu.android.ui.theme.PtlsColors

/**
 * FlowRow is still marked experimental in this Compose layout version, which is why the opt-in is
 * needed.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun OverviewRouteCard(
    item: OverviewRouteItem,
    selected: Boolean,
    onClick: (OverviewRouteItem) -> Unit,
    onView: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val accent = overviewAccent()
    val parts = HomeOverviewMapPresentation.metricParts(item.metrics)
    // The status depends on both the item and the selected flag, so a selected card can show a
    // different label and colour than an unselected one.
    val status = HomeOverviewMapPresentation.cardStatus(item, selected)
    val statusText = HomeOverviewMapPresentation.cardStatusText(status)
    val card = RoundedCornerShape(12.dp)
    // Modifier order matters here. The shadow comes first with clip = false so it draws outside
    // the rounded shape. The border is added only when the card is selected. The clip is applied
    // before clickable, so the ripple stays inside the rounded corners.
    Column(
        modifier = modifier
            .width(OverviewCardDims.WIDTH)
            .testTag("overview_route_card_${item.guideId}")
            .shadow(3.dp, card, clip = false)
            .background(PtlsColors.raisedSurface, card)
            .then(if (selected) Modifier.border(2.dp, accent, card) else Modifier)
            .clip(card)
            .clickable { onClick(item) },
    ) {
        // The gradient shows whenever coverImage is null, so a card without an image still has a
        // filled cover area.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(OverviewCardDims.COVER)
                .background(Brush.linearGradient(listOf(Color(0xFF5A8F82), Color(0xFF244039)))),
        ) {
            // The null content description marks the cover as decorative for accessibility.
            item.coverImage?.let { coverImage ->
                VariantAsyncImage(
                    coverImage,
                    null,
                    Modifier.matchParentSize(),
                    ContentScale.Crop,
                )
            }
            // The badge is declared after the image, so it draws on top of it, inset 6dp from the
            // top-right corner.
            OverviewCoverBadge(
                badge = HomeOverviewMapPresentation.coverBadge(item),
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp),
            )
        }
        Column(
            modifier = Modifier.padding(
                start = OverviewCardDims.BODY_HORIZONTAL,
                top = OverviewCardDims.BODY_TOP,
                end = OverviewCardDims.BODY_HORIZONTAL,
                bottom = OverviewCardDims.BODY_BOTTOM,
            ),
        ) {
            Text(
                text = item.title,
                color = PtlsColors.bodyText,
                fontSize = OverviewCardDims.TITLE_SIZE,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Skipping the FlowRow when there are no parts also drops its METRICS_TOP padding, so
            // the title sits alone.
            if (parts.isNotEmpty()) {
                FlowRow(
                    modifier = Modifier.padding(top = OverviewCardDims.METRICS_TOP),
                    horizontalArrangement = Arrangement.spacedBy(OverviewCardDims.METRIC_H_GAP),
                    verticalArrangement = Arrangement.spacedBy(OverviewCardDims.METRIC_V_GAP),
                ) {
                    parts.forEach { part ->
                        Text(
                            text = overviewMetricText(part),
                            fontSize = OverviewCardDims.METRIC_SIZE,
                        )
                    }
                }
            }
        }
        // Pushes the status row to the bottom of the card
        Spacer(Modifier.weight(1f))
        // The status text takes weight(1f), which claims all leftover width and keeps the action
        // pill pinned to the end.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(start = 9.dp)) {
            // A null status text becomes an empty string. The Text still takes its weighted width,
            // so the pill stays right-aligned.
            Text(
                text = statusText ?: "",
                color = if (status == HomeOverviewMapPresentation.CardStatus.Selected) accent else PtlsColors.secondaryText,
                fontSize = OverviewCardDims.STATUS_SIZE,
                fontWeight = if (status == HomeOverviewMapPresentation.CardStatus.Selected) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // This nested clickable handles taps inside its bounds, so those taps call onView
            // rather than the card's onClick. The minimum width and ACTION_MIN_HEIGHT make the
            // touch target larger than the visible pill. The end padding comes after clickable, so
            // it is also tappable.
            Box(
                modifier = Modifier
                    .heightIn(min = OverviewCardDims.ACTION_MIN_HEIGHT)
                    .widthIn(min = 56.dp)
                    .testTag("overview_route_open_${item.guideId}")
                    .clickable { onView(item.guideId) }
                    .semantics {
                        // Marking the Box as a button lets accessibility services announce it as
                        // an action instead of plain text.
                        role = Role.Button
                    }
                    .padding(end = 9.dp),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // The background is applied before the padding, so the colour fills the padded
                // area. The 999dp radius rounds the ends fully at any text width.
                Text(
                    text = "查看",
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .background(PtlsColors.brandGreen, RoundedCornerShape(999.dp))
                        .padding(horizontal = 11.dp, vertical = 3.dp),
                )
            }
        }
    }
}

/*
 * Renders one listing item as a tappable rounded card, with a cover image on the left and a text
 * column filling the rest of the width. The text column splits into a top group (bold title,
 * optional subtitle) and a bottom group (optional price, detail pill), pushed apart by
 * SpaceBetween. Every value shown comes straight from the ListingItem, and taps go to the caller's
 * onClick.
 */
package com.talvedor.lushu.android.features.listings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsElevation

/**
 * Minimum height of the text column, so the price and pill are pushed down at least this far even
 * when the title fits on one line.
 */
private val BENEFIT_COVER_SIZE = 88.dp

@Composable
fun BenefitCard(
    item: ListingItem,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    // Modifier order matters: the shadow comes first with clip = false so it can fall outside the
    // rounded shape. Clipping comes before background and clickable so both the fill and the
    // ripple follow the corners. Padding comes last, so the inset area is still part of the tap
    // target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(PtlsElevation.soft, shape, clip = false)
            .clip(shape)
            .background(PtlsColors.raisedSurface)
            .clickable(onClick = onClick)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        BenefitCover(item.coverURL)
        // Text column is at least as tall as the cover; title block on top, price and pill at the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = BENEFIT_COVER_SIZE),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(verticalArrangement = Arrangement.Top) {
                Text(
                    text = item.title,
                    color = PtlsColors.bodyText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 20.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                // An empty subtitle skips the Text entirely, which also drops its 3dp/6dp padding
                // instead of leaving a blank gap.
                if (item.subtitle.isNotEmpty()) {
                    Text(
                        text = item.subtitle,
                        modifier = Modifier.padding(top = 3.dp, bottom = 6.dp),
                        color = PtlsColors.tertiaryText,
                        fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // With a null price only the pill remains in this group, so spacedBy adds no extra
                // space above it.
                item.priceText?.let { priceText ->
                    Text(
                        text = priceText,
                        modifier = Modifier.fillMaxWidth(),
                        color = PtlsColors.bodyText,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
                // End alignment reaches the card's right edge only because the enclosing column
                // uses fillMaxWidth.
                BenefitDetailPill(Modifier.align(Alignment.End))
            }
        }
    }
}

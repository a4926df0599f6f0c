/*
 * Renders one listing as a tappable card for a list screen. When not detailed it hands off to
 * BenefitCard; otherwise it resolves an activity status from the listing's start and end dates.
 * That status sets the badge colour, and the finished flag derived from it decides dimming, cover
 * height and which lower rows appear. Optional listing fields (subtitle, price, applicant count
 * and capacity) each hide their own row when empty or null.
 */
package com.talvedor.lushu.android.features.listings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.talvedor.lushu.android.ui.theme.PtlsColors

// Listing card composable. It draws a listing either as a plain benefit card or as a tile
// whose look follows the listing's activity status: a cover image, a status badge, the
// title and subtitle, the price, applicant progress and a detail pill. Finished listings
// are dimmed and show a shorter cover without subtitle, price, progress or pill.
@Composable
fun ListingCard(item: ListingItem, detailed: Boolean = false, onClick: () -> Unit) {
    // The early return means the detailed layout below only runs when detailed is true, so the
    // status is resolved only in that case.
    if (!detailed) {
        BenefitCard(item, onClick)
        return
    }
    // The status is nullable: if it is null, no badge is drawn and finished stays false, so the
    // card shows its full layout.
    val status: ActivityStatus? =
        if (detailed) ActivityStatusPolicy.resolve(item.startDate, item.endDate) else null
    val finished = status == ActivityStatus.Finished
    // Modifier order matters here. Clip comes before background and clickable, so the fill and the
    // touch ripple both follow the 16dp rounded corners. The alpha applies to the whole card,
    // image and text included.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(PtlsColors.secondaryBackground)
            .alpha(if (finished) 0.6f else 1f)
            .clickable(onClick = onClick)
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            AsyncImage(
                model = item.coverURL,
                contentDescription = item.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (finished) 72.dp else 120.dp)
                    .background(PtlsColors.border)
            )
            // The outer 10dp padding insets the badge from the cover's corner. The background is
            // then drawn, and the inner 9dp by 4dp padding makes the coloured pill around the
            // label.
            if (status != null) {
                // 状态标签，底色随状态变化。
                Text(
                    text = status.label,
                    color = PtlsColors.inverseText,
                    fontSize = 11.5.sp,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(10.dp)
                        .background(
                            when (status) {
                                // This when is used as a value, so it must cover every status; a
                                // new status needs its own colour here before it will compile.
                                ActivityStatus.Recruiting -> PtlsColors.okInk
                                ActivityStatus.Ongoing -> PtlsColors.brandGreen
                                ActivityStatus.Finished -> PtlsColors.tertiaryText
                            },
                            shape = RoundedCornerShape(12.dp)
                        )
                        .padding(horizontal = 9.dp, vertical = 4.dp)
                )
            }
        }
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                text = item.title,
                color = PtlsColors.bodyText,
                fontWeight = FontWeight.Bold,
                fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 2
            )
            val subtitle = item.subtitle
            // An empty subtitle is skipped along with its padding, so the price sits directly
            // under the title.
            if (!finished && subtitle.isNotEmpty()) {
                Text(
                    text = subtitle,
                    color = PtlsColors.tertiaryText,
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                    modifier = Modifier.padding(top = 6.dp, bottom = 8.dp)
                )
            }
            val priceText = item.priceText
            if (!finished && priceText != null) {
                Text(priceText, color = PtlsColors.brandGold, style = MaterialTheme.typography.labelLarge)
            }
            val applicantCount = item.applicantCount
            val capacity = item.capacity
            // Both numbers must be present and capacity must be above zero, which keeps the
            // division below from dividing by zero. With 5 applicants and capacity 20 the bar
            // shows 0.25.
            if (!finished && applicantCount != null && capacity != null && capacity > 0) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The ratio is clamped, so overbooking such as 30 of 20 (1.5) shows as a full
                    // bar rather than overflowing. The label beside it still shows the raw counts.
                    LinearProgressIndicator(
                        progress = { (applicantCount.toFloat() / capacity).coerceIn(0f, 1f) },
                        modifier = Modifier.weight(1f),
                        color = PtlsColors.okInk,
                        trackColor = PtlsColors.surfaceSoft
                    )
                    Text(
                        "已报 ${applicantCount} / 限 $capacity",
                        color = PtlsColors.secondaryText,
                        fontSize = 11.5.sp
                    )
                }
            }
            // The detail pill is aligned to the right edge and shown only on cards that are not
            // finished.
            if (!finished) {
                Row(
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 9.dp)
                ) { ListingPill("查看详情") }
            }
        }
    }
}

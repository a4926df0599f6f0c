package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.features.tripplans.v4.Trip40ListDraftInfo
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsElevation
import com.talvedor.lushu.android.ui.theme.PtlsShapes
import java.time.LocalDate

// Card presenting one trip plan in the list.
@Composable
fun TripPlanListCard(
    plan: TripPlanItem,
    disabled: Boolean,
    today: LocalDate,
    onClick: () -> Unit,
) {
    // Modifier order matters: the shadow is drawn before clipping (clip = false) so it falls
    // outside the card, and clip comes after the background so the click ripple stays inside the
    // rounded shape. Clicks are ignored while disabled, but the card is still drawn.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag("trip_plan_card_${plan.id}")
                .shadow(PtlsElevation.soft, PtlsShapes.large, clip = false)
                .background(PtlsColors.surfaceCard, PtlsShapes.large)
                .clip(PtlsShapes.large)
                .clickable(enabled = !disabled, onClick = onClick),
    ) {
        TripPlanCoverBand(plan)
        Column(
            Modifier.fillMaxWidth()
                .padding(start = 14.dp, top = 11.dp, end = 14.dp, bottom = 13.dp),
        ) {
            Text(
                plan.planName,
                color = PtlsColors.bodyText,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Trip40ListDraftInfo(plan)
            // A null subtitle drops the line and its top padding.
            TripPlanListPresentation.subtitle(plan)?.let { subtitle ->
                Text(
                    subtitle,
                    color = PtlsColors.secondaryText,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 9.dp, bottom = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The chip depends on today's date, so the caller passes it in.
                TripPlanListChipView(TripPlanListPresentation.listChip(plan, today))
                // People and car counts are shown only when present; a null count drops its entry
                // from the row.
                plan.peopleCount?.let { PlanMeta(PtlsFinalIcon.People, "$it 人") }
                plan.carCount?.let { PlanMeta(PtlsFinalIcon.Car, "$it 车") }
                val stops = TripPlanListPresentation.stopCount(plan)
                // The stop label is shown only for a positive count, so zero never renders as "0
                // 个停靠点".
                if (stops > 0) {
                    Text(
                        "$stops 个停靠点",
                        color = PtlsColors.tertiaryText,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            val checklist = TripPlanListPresentation.checklistCounts(plan)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the track take whatever width the label beside it leaves.
                Box(
                    modifier =
                        Modifier.weight(1f)
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(PtlsColors.brandGreenLight.copy(alpha = 0.12f)),
                ) {
                    val progress = TripPlanListPresentation.checklistProgress(plan)
                    // With zero progress the fill box is left out entirely, so only the faint
                    // track shows.
                    if (progress > 0f) {
                        Box(
                            modifier =
                                Modifier.fillMaxHeight()
                                    .fillMaxWidth(progress)
                                    .background(
                                        if (checklist != null && checklist.done == checklist.total) {
                                            PtlsColors.success
                                        } else {
                                            PtlsColors.brandGreenLight
                                        },
                                    ),
                        )
                    }
                }
                Text(
                    TripPlanListPresentation.checklistLabel(plan),
                    color = PtlsColors.tertiaryText,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
        }
    }
}

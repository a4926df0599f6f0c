/*
 * Shows the outcome of a gift claim. A pure mapping turns a nullable GiftClaimResult into a
 * GiftClaimResultPresentation, and the composables draw that presentation along with the
 * entitlement dates and next-step actions. GiftClaimResultScreen collects claimState from
 * GiftViewModel and passes only its result to GiftClaimResultContent, which works the presentation
 * out again on every recomposition. The summary card, the next-step cards and the route action on
 * the bottom button appear only when the presentation is confirmed and the result is non-null;
 * otherwise the button calls onFinish. A second overload builds a GiftClaimResult from loose
 * fields so that it reaches the same mapping.
 */
package com.talvedor.lushu.android.features.gifting

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.components.PtlsBrandPillButton
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.PtlsTopBar
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsElevation

/**
 * The confirmed branch is taken only when result is non-null and isConfirmed() returns true. A
 * null result and an unconfirmed result both get the same pending presentation, which the content
 * screen reads through confirmed, title and detail.
 */
fun giftClaimResultPresentation(result: GiftClaimResult?): GiftClaimResultPresentation {
    // For a null result the safe call yields null, which is not equal to true, so null falls to
    // the pending branch; inside the true branch result is smart-cast to non-null.
    return if (result?.isConfirmed() == true) {
        val routeName = result.routeTitle
        // With routeTitle "X", an already-claimed result reads "X 已在账号中" and a fresh claim reads
        // "X 已到账".
        val title = if (result.alreadyClaimed) "$routeName 已在账号中" else "$routeName 已到账"
        // The detail line uses the expiry only when it is not blank and passes it through
        // formatGiftDate; an empty or whitespace-only expiry gets the fixed fallback sentence
        // instead.
        GiftClaimResultPresentation(
            true,
            title,
            result.entitlementExpiresAt
                .takeIf { it.isNotBlank() }
                ?.let { "完整权益有效至 ${formatGiftDate(it)}" }
                ?: "权益期限以账号内显示为准",
            true,
        )
    } else {
        // Both flags are false here, so the content screen hides the summary and next-step cards
        // and the bottom button returns through onFinish.
        GiftClaimResultPresentation(
            false,
            "领取结果待确认",
            "领取结果确认后，才会开放线路与出行计划入口",
            false,
        )
    }
}

/**
 * Wraps loose fields in a GiftClaimResult: serverConfirmed picks GiftStatus.Claimed or
 * GiftStatus.Unknown, and guideId, routeName and validUntil are passed by position. The other two
 * text arguments are empty and the last flag is false; whether the result counts as confirmed
 * depends on how isConfirmed treats the chosen status.
 */
fun giftClaimResultPresentation(
    serverConfirmed: Boolean,
    guideId: Int,
    routeName: String,
    validUntil: String,
): GiftClaimResultPresentation = giftClaimResultPresentation(
    GiftClaimResult(
        "",
        if (serverConfirmed) GiftStatus.Claimed else GiftStatus.Unknown,
        guideId,
        routeName,
        "",
        validUntil,
        false,
    ),
)

@Composable
fun GiftClaimResultScreen(
    viewModel: GiftViewModel,
    onOpenRoute: (Int) -> Unit,
    onCreatePlan: (Int, String) -> Unit,
    onFinish: () -> Unit,
) {
    // collectAsState recomposes this screen on each new claimState; only its result reaches the
    // content.
    val claimState by viewModel.claimState.collectAsState()
    GiftClaimResultContent(
        result = claimState.result,
        onOpenRoute = onOpenRoute,
        onCreatePlan = onCreatePlan,
        onFinish = onFinish,
    )
}

@Composable
fun GiftClaimResultContent(
    result: GiftClaimResult?,
    onOpenRoute: (Int) -> Unit,
    onCreatePlan: (Int, String) -> Unit,
    onFinish: () -> Unit,
) {
    // Worked out again on each recomposition from result alone, so the presentation always matches
    // the current result.
    val ui = giftClaimResultPresentation(result)
    Column(modifier = Modifier.fillMaxSize().background(PtlsColors.pageBackground)) {
        PtlsTopBar("领取结果")
        // weight(1f) lets this column take the space between the top bar and the bottom button
        // bar, which keeps the button pinned at the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 20.dp, vertical = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The badge is green with a check when confirmed and a soft surface with an info icon
            // otherwise.
            Box(
                modifier = Modifier
                    .size(62.dp)
                    .background(if (ui.confirmed) PtlsColors.brandGreen else PtlsColors.surfaceSoft, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // contentDescription is null because the title text beneath already states the
                // outcome.
                Icon(
                    imageVector = if (ui.confirmed) Icons.Filled.Check else Icons.Filled.Info,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = if (ui.confirmed) PtlsColors.inverseText else PtlsColors.infoBlueGray,
                )
            }
            Text(
                text = ui.title,
                color = PtlsColors.bodyText,
                fontSize = 21.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 18.dp),
            )
            Text(
                text = ui.detail,
                color = PtlsColors.secondaryText,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 8.dp),
            )

            // ui.confirmed is true only for a non-null result, but the compiler cannot see that;
            // the explicit null check gives the smart cast used for result below.
            if (ui.confirmed && result != null) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 22.dp)
                        .shadow(PtlsElevation.soft, RoundedCornerShape(12.dp), clip = false)
                        .background(PtlsColors.raisedSurface, RoundedCornerShape(12.dp))
                        .padding(horizontal = 14.dp, vertical = 2.dp),
                ) {
                    // A blank start date shows the fallback text rather than a formatted date; the
                    // end date below follows the same rule.
                    GiftClaimSummaryRow("权益开始", result.entitlementStartsAt.takeIf { it.isNotBlank() }?.let(::formatGiftDate) ?: "以账号内显示为准")
                    // A one-dp divider between the two date rows.
                    Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Color(0x0F1A2D28)))
                    GiftClaimSummaryRow("权益结束", result.entitlementExpiresAt.takeIf { it.isNotBlank() }?.let(::formatGiftDate) ?: "以账号内显示为准")
                    // Explains that an earlier claim by this account returned the same
                    // entitlement, and appears only when alreadyClaimed is set.
                    if (result.alreadyClaimed) {
                        Text(
                            text = "本账号此前已完成领取，本次返回的是同一份权益结果。",
                            color = PtlsColors.secondaryText,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(bottom = 10.dp),
                        )
                    }
                }

                Text(
                    "下一步",
                    modifier = Modifier.fillMaxWidth().padding(top = 20.dp, bottom = 8.dp),
                    color = PtlsColors.bodyText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The two cards are spaced ten dp apart and both act on the same routeId.
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    GiftNextStepCard(
                        icon = PtlsFinalIcon.Route,
                        title = "查看完整线路",
                        subtitle = "查看全部行程与攻略",
                        onClick = { onOpenRoute(result.routeId) },
                    )
                    GiftNextStepCard(
                        icon = PtlsFinalIcon.Calendar,
                        title = "建立出行计划",
                        subtitle = "选择日期后开始规划",
                        onClick = { onCreatePlan(result.routeId, result.routeTitle) },
                    )
                }
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(PtlsColors.secondaryBackground)
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            // The label and the click action below test the same condition, so the text always
            // matches what the tap does.
            val buttonText = if (ui.confirmed && result != null) "查看${result.routeTitle}" else "返回领取"
            PtlsBrandPillButton(
                buttonText,
                {
                    if (ui.confirmed && result != null) {
                        onOpenRoute(result.routeId)
                    } else {
                        onFinish()
                    }
                },
                Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * In this modifier chain, the shadow comes first with clip = false so it draws outside the rounded
 * card. The clip comes before clickable so the press ripple stays inside the corners. The padding
 * comes last, so the whole card, padding included, takes taps.
 */
@Composable
private fun GiftNextStepCard(
    icon: PtlsFinalIcon,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(PtlsElevation.soft, RoundedCornerShape(12.dp), clip = false)
            .background(PtlsColors.raisedSurface, RoundedCornerShape(12.dp))
            .clip(RoundedCornerShape(12.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .background(PtlsColors.brandGreen.copy(alpha = 0.10f), RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon sits on a brand green tile at ten percent alpha, tinted full brand green.
            PtlsFinalIcon(icon, Modifier.size(18.dp), PtlsColors.brandGreen)
        }
        // weight(1f) lets the text take the free width, which pushes the chevron to the trailing
        // edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = PtlsColors.bodyText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, modifier = Modifier.padding(top = 2.dp), color = PtlsColors.tertiaryText, fontSize = 12.sp)
        }
        PtlsFinalIcon(PtlsFinalIcon.Chevron, Modifier.size(14.dp), PtlsColors.tertiaryText)
    }
}

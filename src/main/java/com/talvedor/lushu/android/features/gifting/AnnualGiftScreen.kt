/*
 * Shows a year's gifting quota, driven by the annualState flow of GiftViewModel. The first
 * composition starts a load. Once data arrives, the screen shows a loading row, or the quota card
 * with its per-category breakdown and the fixed rule rows; an error card with a retry button can
 * appear below either. One-off messages appear as a Toast and are then handed back through
 * consumeMessage. The label and enabled state of the bottom button come from isLoading, quota and
 * canStartGift, and every navigation goes out through the caller's callbacks. GiftQuotaBreakdown,
 * GiftLoading and GiftErrorCard are internal, so they are visible across the module; the other
 * helpers are private.
 */
package com.talvedor.lushu.android.features.gifting

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.components.PtlsBrandPillButton
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.PtlsTopBar
import com.talvedor.lushu.android.ui.theme.PtlsColors

@Composable
fun AnnualGiftScreen(
    viewModel: GiftViewModel,
    onBack: () -> Unit,
    onStartGift: () -> Unit,
    onViewRecords: () -> Unit,
) {
    // The delegated state is read again on every emission, so each branch below reflects the
    // latest snapshot of isLoading, quota, error and message.
    val state by viewModel.annualState.collectAsState()
    val context = LocalContext.current

    // Keyed on Unit, so the load runs once each time the screen enters composition, not on every
    // recomposition; the retry path passes true instead of using the default.
    LaunchedEffect(Unit) {
        viewModel.loadAnnual()
    }

    // The effect restarts only when the message value changes. consumeMessage runs right after the
    // toast so the view model can drop the message it has just shown.
    LaunchedEffect(state.message) {
        state.message?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.consumeMessage()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PtlsColors.pageBackground),
    ) {
        PtlsTopBar(
            title = "赠送一条线路",
            leading = {
                IconButton(onClick = onBack) {
                    PtlsFinalIcon(PtlsFinalIcon.Back, modifier = Modifier.size(24.dp), tint = PtlsColors.bodyText)
                }
            },
            trailing = {
                TextButton(onClick = onViewRecords, enabled = state.quota != null) {
                    Text("记录")
                }
            },
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // isLoading is checked first, so during a reload the spinner replaces any quota
            // already held. When nothing is loading and quota is null, this block renders nothing,
            // and only the error card below can fill the area.
            when {
                state.isLoading -> GiftLoading("正在确认年度额度")
                state.quota != null -> {
                    // The non-null assertion relies on the branch condition just above having
                    // checked the same property.
                    val quota = state.quota!!
                    GiftQuotaCard(quota)
                    SectionTitle(title = "今年额度", subtitle = "按线路类别分开计算")
                    GiftQuotaBreakdown(quota)
                    SectionTitle(title = "赠送怎么进行")
                    // Each pair is a title and a body, and the rows are numbered from one. For
                    // example, the second pair is drawn as badge 2 because index is 1.
                    listOf(
                        "挑一条想送的线路" to "目前只有部分线路支持赠送",
                        "生成专属领取凭证发给朋友" to "微信发送或复制后自行转发",
                        "朋友登录领取，线路直接到账" to "权益发到对方账号，不经过你",
                    ).forEachIndexed { index, (title, body) ->
                        GiftRuleRow(index + 1, title, body)
                    }
                    GiftBoundaryNote()
                }
            }
            // The error card sits outside the when, so it can appear under a loaded quota as well
            // as alone. Its retry calls loadAnnual(true).
            state.error?.let { GiftErrorCard(it) { viewModel.loadAnnual(true) } }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(PtlsColors.secondaryBackground)
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            PtlsBrandPillButton(
                text = when {
                    state.isLoading -> "额度加载中"
                    state.quota == null -> "暂不可赠送"
                    state.canStartGift -> "开始赠送"
                    else -> "本年度额度已用完"
                },
                onClick = onStartGift,
                modifier = Modifier.fillMaxWidth(),
                enabled = state.canStartGift && !state.isLoading,
                icon = PtlsFinalIcon.TabWelfare,
            )
        }
    }
}

@Composable
private fun GiftQuotaCard(quota: GiftQuota) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(PtlsColors.brandPanel, RoundedCornerShape(8.dp))
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(PtlsColors.brandGoldLight, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            PtlsFinalIcon(
                PtlsFinalIcon.TabWelfare,
                modifier = Modifier.size(24.dp),
                tint = PtlsColors.brandPanel,
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "永久会员年度权益",
                color = PtlsColors.inverseText,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            // A blank or empty member number falls back to the generic identity line instead of
            // showing a bare prefix.
            Text(
                text = quota.lifetimeMemberNo.takeIf { it.isNotBlank() }?.let { "会员编号 $it" }
                    ?: "会员身份以账号内显示为准",
                color = PtlsColors.inverseText.copy(alpha = 0.72f),
                fontSize = 12.sp,
            )
            Text(
                text = "送线不送会员",
                color = PtlsColors.inverseText.copy(alpha = 0.72f),
                fontSize = 12.sp,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // The large figure is totalRemaining as GiftQuota supplies it; this card does not add
            // the two pool counts together.
            Text(
                text = quota.totalRemaining.toString(),
                color = PtlsColors.brandGoldLight,
                fontSize = 23.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            Text(
                text = "${quota.year} 年可赠",
                color = PtlsColors.inverseText.copy(alpha = 0.66f),
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * The two pools sit side by side with equal weight, so each takes half the width minus the 10.dp
 * gap.
 */
@Composable
internal fun GiftQuotaBreakdown(quota: GiftQuota) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        GiftQuotaItem(
            title = "精品线路",
            remaining = quota.premiumRemaining,
            total = quota.premiumTotal,
            highlighted = true,
            modifier = Modifier.weight(1f),
        )
        GiftQuotaItem(
            title = "周边线路",
            remaining = quota.nearbyRemaining,
            total = quota.nearbyTotal,
            highlighted = false,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun GiftQuotaItem(
    title: String,
    remaining: Int,
    total: Int,
    highlighted: Boolean,
    modifier: Modifier,
) {
    // Zero or a negative count both count as exhausted. For example, remaining 0 with total 3
    // greys the dot and the number with text4, whatever highlighted says.
    val exhausted = remaining <= 0
    val ink = when {
        exhausted -> PtlsColors.text4
        highlighted -> PtlsColors.brandGold
        else -> GiftPoolNearbyDot
    }
    // Only the non-highlighted pool changes with the theme: it uses the pale green in dark mode
    // and the regular green otherwise.
    val accentText = when {
        exhausted -> PtlsColors.text4
        highlighted -> PtlsColors.accentInk
        PtlsColors.isDarkTheme -> PtlsColors.brandGreenPale
        else -> PtlsColors.brandGreen
    }
    val itemShape = RoundedCornerShape(12.dp)
    // An exhausted pool gets a muted card with a thin outline
    val itemModifier = if (exhausted) {
        modifier
            .background(PtlsColors.surfaceCard, itemShape)
            .border(width = 1.dp, color = Color(0x121A2D28), shape = itemShape)
    } else {
        modifier.background(PtlsColors.raisedSurface, itemShape)
    }

    Column(
        modifier = itemModifier.padding(12.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .background(ink, CircleShape),
            )
            Text(
                text = title,
                color = PtlsColors.secondaryText,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // The number keeps the colour chosen above, so an exhausted pool shows its 0 in the muted
        // tone while the yearly total below stays in tertiary text.
        Text(
            text = remaining.toString(),
            modifier = Modifier.padding(top = 7.dp, bottom = 1.dp),
            color = accentText,
            fontSize = 28.sp,
            fontWeight = FontWeight.ExtraBold,
            lineHeight = 30.sp,
        )
        // The total is printed unchanged next to the remaining figure, so a pool with 1 of 2 left
        // reads 1 above a line ending in 2.
        Text(
            text = "剩余 · 年度总额 $total",
            color = PtlsColors.tertiaryText,
            fontSize = 11.sp,
        )
    }
}

@Composable
private fun SectionTitle(title: String, subtitle: String? = null) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Text(title, color = PtlsColors.bodyText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        if (subtitle != null) {
            Text(subtitle, color = PtlsColors.tertiaryText, fontSize = 12.sp)
        }
    }
}

@Composable
private fun GiftRuleRow(index: Int, title: String, body: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(PtlsColors.secondaryBackground, RoundedCornerShape(8.dp))
            .padding(13.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The numeral sits in a circle tinted with the brand green at 13 percent alpha, and the
        // digit itself is drawn in the full green.
        Box(
            modifier = Modifier
                .size(30.dp)
                .background(PtlsColors.brandGreen.copy(alpha = 0.13f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(index.toString(), color = PtlsColors.brandGreen, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = PtlsColors.bodyText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            Text(body, color = PtlsColors.secondaryText, fontSize = 12.sp)
        }
    }
}

@Composable
private fun GiftBoundaryNote() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(PtlsColors.surfaceSoft, RoundedCornerShape(8.dp))
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The help icon is aligned with the top of the text block, so it stays beside the heading
        // when the explanation wraps to several lines.
        PtlsFinalIcon(PtlsFinalIcon.Help, modifier = Modifier.size(16.dp), tint = PtlsColors.info)
        Column {
            Text("额度怎么算", color = PtlsColors.bodyText, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.size(3.dp))
            Text(
                text = "发出后等待领取期间，额度先被占用；朋友领取后正式生效。撤回或过期后额度是否退回，以最终结果为准。",
                color = PtlsColors.secondaryText,
                fontSize = 12.sp,
            )
        }
    }
}

@Composable
internal fun GiftLoading(text: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 28.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp, color = PtlsColors.brandGreen)
        Text(text, modifier = Modifier.padding(start = 10.dp), color = PtlsColors.secondaryText)
    }
}

@Composable
internal fun GiftErrorCard(message: String, onRetry: (() -> Unit)? = null) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(PtlsColors.error.copy(alpha = 0.08f), RoundedCornerShape(8.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(message, color = PtlsColors.error, fontSize = 13.sp)
        if (onRetry != null) {
            TextButton(onClick = onRetry) {
                Text("重试")
            }
        }
    }
}

/**
 * This is a fixed colour for the nearby pool's dot that does not follow PtlsColors, so it looks
 * the same in light and dark themes.
 */
private val GiftPoolNearbyDot = Color(0xFF5A8F82)

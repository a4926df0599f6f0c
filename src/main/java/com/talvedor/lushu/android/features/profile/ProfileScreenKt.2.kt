package com.talvedor.lushu.android.features.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.PtlsSymbol
import com.talvedor.lushu.android.ui.theme.PtlsColors

@Composable
private fun RetryButton(
    onClick: () -> Unit,
    modifier: Modifier,
    modifier2: Modifier,
    color: Color
) {
    Box(
        modifier.clip(RoundedCornerShape(999.dp)).background(color).clickable(
            onClick = onClick
        ).then(modifier2),
        contentAlignment = Alignment.Center
    ) {
        Text("重试", color = PtlsColors.bodyText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun MembershipLockedSubtitle(unlockedTracks: Int?, membershipMuted: Color) {
    // Switches to a two-line layout once the single-line text overflows its width.
    val twoLineLabel = remember(unlockedTracks) { mutableStateOf(false) }
    // Null, zero and negative counts all take the no-tracks wording; 3 gives "3 条线路待解锁 ·
    // 一次买断长期可看", otherwise "一次买断，长期可看".
    val trackText = if ((unlockedTracks ?: 0) > 0) "$unlockedTracks 条线路待解锁" else "一次买断，"
    val durableText = if ((unlockedTracks ?: 0) > 0) "一次买断长期可看" else "长期可看"
    if (!twoLineLabel.value) {
        Text(
            text = trackText + (if ((unlockedTracks ?: 0) > 0) " · " else "") + durableText,
            color = membershipMuted,
            fontSize = 12.sp,
            softWrap = false,
            maxLines = 1,
            onTextLayout = { if (it.didOverflowWidth) twoLineLabel.value = true },
            modifier = Modifier
        )
    } else {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(trackText, color = membershipMuted, fontSize = 12.sp, softWrap = false)
            Text(durableText, color = membershipMuted, fontSize = 12.sp, softWrap = false)
        }
    }
}

@Composable
private fun ProfileOrderRow(onOrdersClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .profileCard(RoundedCornerShape(16.dp))
            .clickable(onClick = onOrdersClick)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(11.dp)
    ) {
        ProfileIconBox(symbolIcon(PtlsSymbol.Doc), 32.dp, 9.dp, 20.dp)
        Text(
            text = "我的订单",
            modifier = Modifier.weight(1f),
            color = PtlsColors.bodyText,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = "全部订单",
            color = PtlsColors.tertiaryText,
            fontSize = 12.sp
        )
        Spacer(Modifier.width(4.dp))
        PtlsFinalIcon(
            icon = PtlsFinalIcon.Chevron,
            modifier = Modifier.size(13.dp),
            tint = PtlsColors.tertiaryText
        )
    }
}

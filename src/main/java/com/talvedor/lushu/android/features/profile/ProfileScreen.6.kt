package com.talvedor.lushu.android.features.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.components.PtlsSymbol
import com.talvedor.lushu.android.ui.theme.PtlsColors

@Composable
private fun ProfileFeatureTile(feature: ProfileFeature, modifier: Modifier = Modifier) {
    // Modifier order matters: clickable comes after the card styling but before padding, so the
    // click and ripple cover the whole card, padding included.
    Row(
        modifier = modifier
            .heightIn(min = 52.dp)
            .profileCard(RoundedCornerShape(12.dp))
            .clickable(onClick = feature.onClick)
            .padding(horizontal = 11.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        ProfileIconBox(icon = feature.icon, size = 26.dp, cornerRadius = 8.dp, iconSize = 19.dp)
        // weight(1f) lets the title take the leftover width, which keeps the tag at the far end.
        // Long titles are cut to one line.
        Text(
            text = menuLabelAnnotated(feature.title, 13f),
            color = PtlsColors.bodyText,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            modifier = Modifier.weight(1f),
        )
        // A null tag shows no pill. The 999.dp radius is larger than any pill height, so the ends
        // are always fully round.
        feature.tag?.let {
            Text(
                text = it,
                color = PtlsColors.tertiaryText,
                fontSize = 11.sp,
                modifier = Modifier
                    .border(1.dp, PtlsColors.tertiaryText, RoundedCornerShape(999.dp))
                    .padding(horizontal = 5.dp, vertical = 1.dp),
            )
        }
    }
}

@Composable
private fun ProfileIconBox(
    icon: @Composable (Modifier) -> Unit,
    size: Dp = 32.dp,
    cornerRadius: Dp = 9.dp,
    iconSize: Dp = 19.dp,
) {
    // Tint is brandGreen at 10% alpha, behind the icon.
    Box(
        modifier = Modifier
            .size(size)
            .background(PtlsColors.brandGreen.copy(alpha = 0.10f), RoundedCornerShape(cornerRadius)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon lambda must apply this modifier, or the icon ignores iconSize.
        icon(Modifier.size(iconSize))
    }
}

@Composable
private fun ProfileAccountGroup(
    onCancelAccount: () -> Unit,
    onLogout: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .profileCard(RoundedCornerShape(16.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "账号",
            color = PtlsColors.bodyText,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 10.dp),
        )
        ProfileAccountRow("账号注销", PtlsSymbol.PersonX, onCancelAccount)
        ProfileAccountRow("退出登录", PtlsSymbol.Exit, onLogout)
    }
}

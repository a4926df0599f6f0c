package com.talvedor.lushu.android.features.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.theme.PtlsColors

@Composable
private fun ProfileUserCard(
    isLoggedIn: Boolean,
    summaryState: ProfileSummaryState,
    onLogin: () -> Unit,
    onProfile: () -> Unit,
) {
    // Summary is ignored when logged out, so data left in summaryState from an earlier session
    // never shows.
    val summary = if (isLoggedIn) summaryState.summary else null
    // Tapping the card opens the profile when logged in, otherwise login.
    Row(
        Modifier.fillMaxWidth().profileCard(RoundedCornerShape(16.dp)).clickable(onClick = if (isLoggedIn) onProfile else onLogin).padding(horizontal = 14.dp, vertical = 13.dp).testTag("profile_user_card"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            Modifier.size(50.dp).clip(CircleShape).background(PtlsColors.brandMountain),
            contentAlignment = Alignment.Center,
        ) {
            val avatarURL = summary?.avatarURL
            if (avatarURL != null) {
                AsyncImage(avatarURL, "头像", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Icon(Icons.Filled.Person, null, Modifier.size(26.dp), tint = PtlsColors.brandGreenPale)
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Falls back to a default name when the summary or its nickname is null.
            Text(if (isLoggedIn) summary?.nickname ?: "路书用户" else "登录 / 注册", color = PtlsColors.bodyText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // When logged in, a missing masked mobile shows the loading text while a load is
            // running, otherwise the failure text, even if a summary did load but has no mobile.
            Text(if (!isLoggedIn) "登录后查看会员、线路和订单" else summary?.maskedMobile ?: if (summaryState.loading) "正在加载账号信息…" else "暂时没能加载账号信息，请稍后再试", color = PtlsColors.tertiaryText, fontSize = 12.sp)
        }
        // The spinner replaces the chevron only when logged in; a load running while logged out
        // still shows the chevron.
        if (summaryState.loading && isLoggedIn) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = PtlsColors.brandGreenLight, strokeWidth = 2.dp)
        } else {
            PtlsFinalIcon(PtlsFinalIcon.Chevron, Modifier.size(16.dp), PtlsColors.tertiaryText)
        }
    }
}

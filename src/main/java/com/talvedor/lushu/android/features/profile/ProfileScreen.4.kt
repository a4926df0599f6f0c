package com.talvedor.lushu.android.features.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.features.routedetail.hz.huazhuAvailable
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.theme.PtlsColors
import java.time.LocalDate

// Membership card on the profile page: nothing when signed out, a loading, failed or locked
// card while there is no effective membership, and the active membership details otherwise.
@Composable
fun ProfileMembershipCard(
    isLoggedIn: Boolean,
    state: ProfileSummaryState,
    onMembership: () -> Unit,
    onLogin: () -> Unit,
    onRetry: () -> Unit
) {
    val membership = state.summary?.membership
    // A null summary, membership or isEffective all count as not effective, so those cases fall
    // through to the locked, loading or failed card.
    val activeMember = isLoggedIn && membership?.isEffective == true
    // Lifetime only when isLimited is explicitly false; a null isLimited is shown as a limited
    // membership.
    val lifetimeMember = activeMember && membership?.isLimited == false
    // Signed-out users get no card at all, not even the locked one.
    if (!isLoggedIn) return
    if (!activeMember) {
        // Loading means no summary and no error yet. Once a summary exists, any error is ignored
        // and the locked card shows instead.
        val isLoading = isLoggedIn && state.summary == null && state.error == null
        // Failure is shown only when no summary exists to fall back on; a stale summary with a new
        // error still shows the locked card.
        val hasLoadFailure = isLoggedIn && state.error != null && state.summary == null
        val dark = PtlsColors.isDarkTheme
        // Below 340dp width the padding, spacing and icon size all shrink.
        val compact = LocalConfiguration.current.screenWidthDp < 340
        val titleColor = if (dark) Color(0xFFDEC08F) else Color(0xFF7A5722)
        val bodyColor = if (dark) Color(0x9EFFFDF8) else Color(0x9E1A2D28)
        val cardBrush = if (dark) {
            Brush.linearGradient(listOf(Color(0xFF22312C), Color(0xFF22312C)))
        } else {
            Brush.linearGradient(listOf(Color(0xFFFDF6E8), Color(0xFFF8EFDC)))
        }
        val borderColor = if (dark) PtlsColors.brandGold.copy(alpha = 0.55f) else Color(0x6BB88C4B)
        val iconSurface = if (dark) PtlsColors.brandGold.copy(alpha = 0.14f) else Color(0x29B88C4B)
        // Tighter horizontal padding on narrow screens.
        val horizontalPadding = if (compact) 12.dp else 16.dp
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 118.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(cardBrush)
                .border(1.5.dp, borderColor, RoundedCornerShape(16.dp))
                .padding(start = horizontalPadding, top = 15.dp, end = horizontalPadding, bottom = 14.dp)
                .testTag(if (isLoading) "profile_membership_identity_loading" else if (hasLoadFailure) "profile_membership_identity_failed" else "profile_membership_locked"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 14.dp)
        ) {
            // The crown is dimmed to 32% alpha while the status is unknown, so it does not read as
            // an active membership.
            val secondary = isLoading || hasLoadFailure
            Box(
                modifier = Modifier.size(if (compact) 34.dp else 40.dp).background(iconSurface, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center
            ) {
                PtlsFinalIcon(
                    kind = PtlsFinalIcon.Crown,
                    modifier = Modifier.size(22.dp),
                    tint = Color(0xFFDEC08F).copy(alpha = if (secondary) 0.32f else 1f)
                )
            }
            // At a font scale of 1.2 or more, the action moves from the right of the row to a
            // full-width control under the text. Each branch below handles both placements, and
            // the loading placeholders mirror them.
            val largeFont = LocalDensity.current.fontScale >= 1.2f
            if (isLoading) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(7.dp)
                ) {
                    // Skeleton bars stand in for the title and subtitle until the summary arrives.
                    Box(Modifier.size(width = 108.dp, height = 15.dp).clip(RoundedCornerShape(5.dp)).background(PtlsColors.secondaryText.copy(alpha = 0.18f)))
                    Box(Modifier.size(width = 156.dp, height = 11.dp).clip(RoundedCornerShape(5.dp)).background(PtlsColors.secondaryText.copy(alpha = 0.11f)))
                    if (largeFont) Box(Modifier.padding(top = 8.dp).fillMaxWidth().height(46.dp).clip(RoundedCornerShape(999.dp)).background(PtlsColors.secondaryText.copy(alpha = 0.10f)))
                }
                if (!largeFont) {
                    Box(Modifier.size(width = 74.dp, height = 38.dp).clip(RoundedCornerShape(999.dp)).background(PtlsColors.secondaryText.copy(alpha = 0.10f)))
                }
            } else if (hasLoadFailure) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text("暂时没能确认会员状态", color = titleColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text("不影响你已有的会员权益，稍后点「重试」即可", color = bodyColor, fontSize = 12.sp)
                    if (largeFont) {
                        Box(Modifier.padding(top = 8.dp)) {
                            ProfileMembershipCardRetryButton(onRetry, Modifier.fillMaxWidth().heightIn(min = 46.dp), Modifier.padding(vertical = 7.dp), PtlsColors.secondaryText.copy(alpha = 0.10f))
                        }
                    }
                }
                // The side-placed retry is shorter (32dp minimum) than the stacked one (46dp) and
                // uses a different fill.
                if (!largeFont) ProfileMembershipCardRetryButton(onRetry, Modifier.heightIn(min = 32.dp), Modifier.padding(horizontal = 16.dp, vertical = 7.dp), PtlsColors.inverseText.copy(alpha = 0.14f))
            } else {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text("永久会员未开通", color = titleColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    MembershipLockedSubtitle(state.publishedRouteCount, bodyColor)
                    if (largeFont) Box(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                        ProfileLockedCta("立即开通", onMembership, true)
                    }
                }
                if (!largeFont) ProfileLockedCta("立即开通", onMembership, false, compact)
            }
        }
        // Return here so the active card below is never drawn on top of the locked, loading or
        // failed card.
        return
    }
    // The whole active card opens membership; in the locked card only the call-to-action does.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(
              Brush.linearGradient(listOf(Color(0xFF2D574F), Color(0xFF1F4038), Color(0xFF183028)))
          )
            .border(1.dp, Color(0x47F3DFAD), RoundedCornerShape(16.dp))
            .clickable(onClick = onMembership)
            .testTag("profile_membership_active"),
        contentAlignment = Alignment.TopStart
    ) {
        // A large faint crown watermark is offset past the top-end corner. The card's rounded clip
        // cuts off the overflow.
        PtlsFinalIcon(
            kind = PtlsFinalIcon.Crown,
            modifier = Modifier.align(Alignment.TopEnd).offset(x = 14.dp, y = (-10).dp).size(110.dp),
            tint = Color(0x1AF3DFAD)
        )
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 13.dp),
            verticalArrangement = Arrangement.Top
        ) {
            Row(
                modifier = Modifier
                    .background(
                        Brush.linearGradient(listOf(Color(0xFFFFD685), Color(0xFFF5AE45))),
                        RoundedCornerShape(999.dp)
                    )
                    .padding(horizontal = 11.dp, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                PtlsFinalIcon(
                    kind = PtlsFinalIcon.Crown,
                    modifier = Modifier.size(13.dp),
                    tint = PtlsColors.conversionText
                )
                Text(
                    if (lifetimeMember) "永久会员" else "限时会员",
                    color = PtlsColors.conversionText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
            // The lifetime member number replaces the description line when present.
            val lifetimeMemberNo = membership?.lifetimeMemberNo
            // The member number replaces the description only for lifetime members with a
            // non-blank number; everyone else sees the description.
            if (lifetimeMember && !lifetimeMemberNo.isNullOrBlank()) {
                Text(
                    "会员编号",
                    color = Color(0xFFF3DFAD),
                    fontSize = 12.sp,
                    letterSpacing = 0.5.sp,
                    modifier = Modifier.padding(top = 11.dp)
                )
                Text(
                    lifetimeMemberNo,
                    color = PtlsColors.inverseText,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 1.6.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 2.dp).testTag("profile_member_number")
                )
            } else {
                // In this branch membership is effective and therefore non-null, so the empty
                // fallback only satisfies the nullable type.
                Text(
                    membership?.descriptionText ?: "",
                    color = PtlsColors.inverseText,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 12.dp)
                )
            }
            // The first top padding spaces the divider 11dp below the content above. drawBehind
            // draws the line at the top of the remaining area, and the second padding keeps the
            // text 10dp below it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 11.dp)
                    .drawBehind { drawLine(Color(0x29F3DFAD), Offset(0f, 0f), Offset(size.width, 0f), 1.dp.toPx()) }
                    .padding(top = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    if (lifetimeMember) {
                        "全站线路 · ${if (huazhuAvailable()) "协议价酒店 · " else ""}年度赠线"
                    } else {
                        // Limited members see remaining days computed against today, falling back
                        // to the description and then to empty. LocalDate.now() is read during
                        // composition, so the text only changes on recomposition, not at midnight.
                        limitedRemainingDaysText(membership?.endDateText ?: "", LocalDate.now()) ?: membership?.descriptionText ?: ""
                    },
                    color = Color(0xFFD9E9E3),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    "查看权益  ›",
                    color = Color(0xFFF3DFAD),
                    fontSize = 12.sp,
                    maxLines = 1,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .border(1.dp, Color(0x66F3DFAD), RoundedCornerShape(999.dp))
                        .padding(horizontal = 11.dp, vertical = 3.5.dp)
                )
            }
        }
    }
}

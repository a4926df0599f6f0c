/*
 * Builds the profile tab in Compose. ProfileScreen collects the auth state and the summary state,
 * starts summary loads, and then renders one of three things: the web-login flow, the user's POI
 * comments, or ProfileContent. The two overlays are checked first and return early, so they
 * replace the page entirely. ProfileContent stacks the user card, membership card, orders row,
 * feature groups and account group in one scrolling column, and draws two bottom sheets above it.
 * Entries that need an account go through requireLogin, which sends signed-out taps to the login
 * callback. Every child reads the same derived ProfileSummaryState.
 */
package com.talvedor.lushu.android.features.profile

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.talvedor.lushu.android.core.network.rememberNetworkAvailable
import com.talvedor.lushu.android.features.auth.AuthViewModel
import com.talvedor.lushu.android.features.routedetail.hz.huazhuAvailable
import com.talvedor.lushu.android.features.routedetail.poi.MyPoiCommentsScreen
import com.talvedor.lushu.android.features.routedetail.poi.MyPoiCommentsViewModel
import com.talvedor.lushu.android.features.weblogin.WebLoginScreen
import com.talvedor.lushu.android.features.weblogin.WebLoginViewModel
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.PtlsSymbol
import com.talvedor.lushu.android.ui.components.PtlsSymbolIcon
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsElevation
import java.time.LocalDate

/**
 * Entry composable for the tab. It turns auth and summary state into a visible state, triggers
 * loads, and keeps two local overlay flags (web login and my comments). Navigation callbacks are
 * passed straight into ProfileContent; onMembershipClick backs both the membership and redeem
 * entries.
 */
@Composable
fun ProfileScreen(
    authViewModel: AuthViewModel,
    viewModel: ProfileSummaryViewModel,
    onLoginClick: () -> Unit,
    onMembershipClick: () -> Unit,
    onTripPlansClick: () -> Unit,
    onMyRoutesClick: () -> Unit,
    onOrdersClick: () -> Unit,
    onReservationsClick: () -> Unit,
    onHotelClick: () -> Unit,
    onRoadConditionsClick: () -> Unit,
    onMyRoadReportsClick: () -> Unit,
    onProfileEditClick: () -> Unit,
    onHelpClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onGiftClaimClick: () -> Unit,
    onAnnualGiftClick: () -> Unit,
    onAccountDeleteClick: () -> Unit,
    onSignOutClick: () -> Unit,
    onExtraClick: () -> Unit = {}
) {
    // Both flows are collected as Compose state, so any emission recomposes this screen and every
    // derived value below.
    val authState by authViewModel.uiState.collectAsState()
    // This is the view model's raw state. Children never read it directly; they only see the
    // filtered profileVisibleState.
    val profileUiState by viewModel.state.collectAsState()
    // The view model's state is combined with the current sign-in flag and session epoch.
    // Everything below reads this result, so a summary can be judged against the session that is
    // active now.
    val profileVisibleState = profileSummaryVisibleState(
        signedIn = authState.isSignedIn,
        sessionEpoch = authState.sessionEpoch,
        state = profileUiState
    )
    // The effect is keyed on sign-in and epoch, so it runs on first composition and again after
    // every sign-in, sign-out or session change. Each run calls load with force = true.
    LaunchedEffect(authState.isSignedIn, authState.sessionEpoch) {
        viewModel.load(authState.isSignedIn, authState.sessionEpoch, force = true)
    }
    // 网络恢复时，若已登录且摘要加载失败、没有可显示的摘要，自动重试一次。
    val networkAvailable = rememberNetworkAvailable()
    // This effect restarts only when connectivity, sign-in or epoch changes. The error and summary
    // checks read the visible state captured at that moment. A retry therefore happens only on a
    // transition such as offline to online, and only while a signed-in load has failed with
    // nothing to show.
    LaunchedEffect(networkAvailable, authState.isSignedIn, authState.sessionEpoch) {
        if (networkAvailable && authState.isSignedIn &&
            profileVisibleState.error != null && profileVisibleState.summary == null
        ) {
            viewModel.load(authState.isSignedIn, authState.sessionEpoch, force = true)
        }
    }

    // The epoch is hoisted so it can key the overlay flag below.
    val sessionEpoch = authState.sessionEpoch
    // The flag is keyed by epoch, so a new session always starts with the comments overlay closed.
    // Plain remember is used, so the flag is not restored after the activity is recreated.
    var myPoiCommentsOpen by remember(sessionEpoch) { mutableStateOf(false) }
    // This flag uses rememberSaveable, so an open web-login flow survives recreation for the same
    // sessionIdentity. A different identity resets it to false.
    var webLoginOpen by rememberSaveable(authState.sessionIdentity) { mutableStateOf(false) }
    // The overlay also requires a signed-in state. If the user signs out while it is open, the
    // flag is ignored and the normal page shows.
    if (webLoginOpen && authState.isSignedIn) {
        // The key includes sessionIdentity, so each identity gets its own WebLoginViewModel
        // instance and no state carries over from an earlier account.
        val webLoginViewModel: WebLoginViewModel = viewModel(key = "web-login-${authState.sessionIdentity}")
        // localAccount joins the nickname and the masked mobile with " · ". Example: nickname "阿明"
        // and mobile "138****0000" give "阿明 · 138****0000". The placeholder nickname "路书用户" is
        // dropped, as is a mobile with no '*'. Blank or duplicate parts are removed, and the
        // result is null when nothing is left or no summary is loaded.
        WebLoginScreen(
            model = webLoginViewModel,
            localAccount = profileVisibleState.summary?.let { summary ->
                listOf(
                    summary.nickname.takeIf { it != "路书用户" },
                    summary.maskedMobile.takeIf { '*' in it }
                ).filterNotNull().filter(String::isNotBlank).distinct()
                    .joinToString(" · ").takeIf(String::isNotBlank)
            },
            onClose = {
                webLoginOpen = false
            }
        )
        // The return skips ProfileContent, so the web-login flow has the whole screen.
        return
    }

    // This check comes after the web-login one. If both flags are set, web login wins.
    if (myPoiCommentsOpen && authState.isSignedIn) {
        // Keyed by epoch, so each session gets a fresh comments view model.
        val commentsViewModel: MyPoiCommentsViewModel = viewModel(key = "my-poi-comments-${authState.sessionEpoch}")
        // System back closes the overlay instead of leaving the profile destination. Because it is
        // composed only while the overlay shows, back behaves normally otherwise.
        BackHandler { myPoiCommentsOpen = false }
        MyPoiCommentsScreen(
            viewModel = commentsViewModel,
            onBack = { myPoiCommentsOpen = false }
        )
        // The return again skips the page so the comments screen has the whole area.
        return
    }
    // onMessageClick and onScanClick only flip the local overlay flags; they do not navigate.
    // onRetryClick repeats the same forced load the effects use, with the current sign-in and
    // epoch.
    ProfileContent(
        loggedIn = authState.isSignedIn,
        state = profileVisibleState,
        onUserClick = onLoginClick,
        onRedeemClick = onMembershipClick,
        onMessageClick = { myPoiCommentsOpen = true },
        onMembershipClick = onMembershipClick,
        onTripPlanClick = onTripPlansClick,
        onRouteClick = onMyRoutesClick,
        onOrderClick = onOrdersClick,
        onBookingClick = onReservationsClick,
        onBenefitClick = onExtraClick,
        onHuazhuClick = onHotelClick,
        onRoadNoticeClick = onRoadConditionsClick,
        onReportClick = onMyRoadReportsClick,
        onProfileClick = onProfileEditClick,
        onHelpClick = onHelpClick,
        onSettingsClick = onSettingsClick,
        onClaimRouteClick = onGiftClaimClick,
        onGiftRouteClick = onAnnualGiftClick,
        onAccountClick = onAccountDeleteClick,
        onSignOutClick = onSignOutClick,
        onScanClick = { webLoginOpen = true },
        onRetryClick = { viewModel.load(authState.isSignedIn, authState.sessionEpoch, force = true) },
    )
}

/**
 * Header card. Taps go to profile editing when signed in and to login otherwise. The avatar falls
 * back to a person icon, and the name falls back to "路书用户". The subtitle is, in order of priority:
 * the signed-out prompt, the masked mobile, a loading text while summaryState.loading is set, or a
 * failure text. The trailing slot shows a spinner while a signed-in load is running and a chevron
 * otherwise.
 */
@Composable
private fun ProfileUserCard(
    isLoggedIn: Boolean,
    summaryState: ProfileSummaryState,
    onLogin: () -> Unit,
    onProfile: () -> Unit,
) {
    // The summary is discarded when signed out, so a stale summary can never show in the
    // signed-out card.
    val summary = if (isLoggedIn) summaryState.summary else null
    Row(
        Modifier.fillMaxWidth().profileCard(RoundedCornerShape(16.dp)).clickable(onClick = if (isLoggedIn) onProfile else onLogin).padding(horizontal = 14.dp, vertical = 13.dp).testTag("profile_user_card"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            Modifier.size(50.dp).clip(CircleShape).background(PtlsColors.brandMountain),
            contentAlignment = Alignment.Center,
        ) {
            // The avatar is loaded asynchronously and cropped to fill the 50dp circle. A null URL
            // falls through to the icon.
            val avatarURL = summary?.avatarURL
            if (avatarURL != null) {
                AsyncImage(avatarURL, "头像", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Icon(Icons.Filled.Person, null, Modifier.size(26.dp), tint = PtlsColors.brandGreenPale)
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // When signed in with no summary yet, the placeholder name is shown instead of an
            // empty line.
            Text(if (isLoggedIn) summary?.nickname ?: "路书用户" else "登录 / 注册", color = PtlsColors.bodyText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // The ?: chain resolves right to left. With a summary, the masked mobile shows even
            // while loading. Without one, the loading flag chooses between the two status texts.
            Text(if (!isLoggedIn) "登录后查看会员、线路和订单" else summary?.maskedMobile ?: if (summaryState.loading) "正在加载账号信息…" else "暂时没能加载账号信息，请稍后再试", color = PtlsColors.tertiaryText, fontSize = 12.sp)
        }
        // Signed out never shows the spinner, even if a load is in flight.
        if (summaryState.loading && isLoggedIn) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = PtlsColors.brandGreenLight, strokeWidth = 2.dp)
        } else {
            PtlsFinalIcon(PtlsFinalIcon.Chevron, Modifier.size(16.dp), PtlsColors.tertiaryText)
        }
    }
}

// Locked-state call-to-action button: a pill, optionally full-width, with a gold
// gradient and a centred single-line label.
@Composable
private fun ProfileLockedCta(
    label: String,
    onClick: () -> Unit,
    fillWidth: Boolean,
    compact: Boolean = false,
) {
    // The outer box sets the 44dp minimum touch target and holds the click and button role. The
    // visible pill inside can be smaller, so the tappable area stays large.
    Box(
        modifier = Modifier
            .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
            .heightIn(min = 44.dp)
            .clickable(onClick = onClick)
            .semantics { role = Role.Button },
        contentAlignment = Alignment.Center,
    ) {
        // The pill is 46dp tall when it spans the width (the large-font layout) and 38dp inline.
        // compact only narrows the padding and font.
        Box(
            modifier = Modifier
                .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
                .height(if (fillWidth) 46.dp else 38.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(
                    brush = Brush.linearGradient(
                        listOf(
                            PtlsColors.BrandGoldLight,
                            PtlsColors.BrandGoldEnd,
                        ),
                    ),
                )
                .padding(horizontal = if (compact) 12.dp else 18.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = label,
                color = PtlsColors.ConversionText,
                fontSize = if (compact) 14.sp else 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}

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
    // An active member needs a loaded summary whose membership is marked effective. A null
    // membership counts as not active.
    val activeMember = isLoggedIn && membership?.isEffective == true
    // Lifetime means active and explicitly not limited. Example: effective true and limited true
    // gives the "限时会员" badge; limited false gives "永久会员".
    val lifetimeMember = activeMember && membership?.isLimited == false
    // Signed out, the function emits nothing, so the column gets no card and no extra gap.
    if (!isLoggedIn) return
    if (!activeMember) {
        // Loading means no summary and no error. Failure means an error with no summary. If a
        // summary exists, a non-effective membership shows the locked card even when an error is
        // also set.
        val isLoading = isLoggedIn && state.summary == null && state.error == null
        val hasLoadFailure = isLoggedIn && state.error != null && state.summary == null
        val dark = PtlsColors.isDarkTheme
        // Widths below 340dp count as compact. Compact shrinks the padding, the gaps and the crown
        // tile.
        val compact = LocalConfiguration.current.screenWidthDp < 340
        // Colours are chosen per theme here rather than taken from the palette. The dark card
        // gradient uses the same colour at both ends, so it is flat.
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
            // Loading and failure both dim the crown to 32% alpha. Only the locked card shows it
            // at full strength.
            val secondary = isLoading || hasLoadFailure
            Box(
                modifier = Modifier.size(if (compact) 34.dp else 40.dp).background(iconSurface, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center
            ) {
                PtlsFinalIcon(
                    icon = PtlsFinalIcon.Crown,
                    modifier = Modifier.size(22.dp),
                    tint = Color(0xFFDEC08F).copy(alpha = if (secondary) 0.32f else 1f)
                )
            }
            // At a font scale of 1.2 or more, each branch moves its action into the text column as
            // a full-width button, so the larger text keeps the row's width. Otherwise the action
            // sits at the row's end.
            val largeFont = LocalDensity.current.fontScale >= 1.2f
            if (isLoading) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(7.dp)
                ) {
                    // These grey bars are skeleton placeholders sized like the title and subtitle
                    // they stand in for.
                    Box(Modifier.size(width = 108.dp, height = 15.dp).clip(RoundedCornerShape(5.dp)).background(PtlsColors.secondaryText.copy(alpha = 0.18f)))
                    Box(Modifier.size(width = 156.dp, height = 11.dp).clip(RoundedCornerShape(5.dp)).background(PtlsColors.secondaryText.copy(alpha = 0.11f)))
                    if (largeFont) Box(Modifier.padding(top = 8.dp).fillMaxWidth().height(46.dp).clip(RoundedCornerShape(999.dp)).background(PtlsColors.secondaryText.copy(alpha = 0.10f)))
                }
                if (!largeFont) {
                    // This placeholder matches the inline action button and appears only in the
                    // normal-font layout, mirroring the real branches.
                    Box(Modifier.size(width = 74.dp, height = 38.dp).clip(RoundedCornerShape(999.dp)).background(PtlsColors.secondaryText.copy(alpha = 0.10f)))
                }
            } else if (hasLoadFailure) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text("暂时没能确认会员状态", color = titleColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text("不影响你已有的会员权益，稍后点「重试」即可", color = bodyColor, fontSize = 12.sp)
                    if (largeFont) {
                        Box(Modifier.padding(top = 8.dp)) {
                            RetryButton(onRetry, Modifier.fillMaxWidth().heightIn(min = 46.dp), Modifier.padding(vertical = 7.dp), PtlsColors.secondaryText.copy(alpha = 0.10f))
                        }
                    }
                }
                // Inline retry uses a tint based on inverseText rather than the secondaryText tint
                // of the large-font button.
                if (!largeFont) RetryButton(onRetry, Modifier.heightIn(min = 32.dp), Modifier.padding(horizontal = 16.dp, vertical = 7.dp), PtlsColors.inverseText.copy(alpha = 0.14f))
            } else {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text("永久会员未开通", color = titleColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // The subtitle wording depends on publishedRouteCount; a null or zero count
                    // gets the generic text.
                    MembershipLockedSubtitle(state.publishedRouteCount, bodyColor)
                    if (largeFont) Box(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                        // The large-font CTA is full width, so ProfileLockedCta draws the 46dp
                        // pill.
                        ProfileLockedCta("立即开通", onMembership, true)
                    }
                }
                if (!largeFont) ProfileLockedCta("立即开通", onMembership, false, compact)
            }
        }
        return
    }
    // Active card. The whole card opens the membership page. The gradient and border colours are
    // fixed, so the card looks the same in both themes.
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
        // The oversized crown is pushed past the top-end corner. The box's clip trims it to a
        // faint corner watermark behind the text.
        PtlsFinalIcon(
            icon = PtlsFinalIcon.Crown,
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
                    icon = PtlsFinalIcon.Crown,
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
            // non-blank number; otherwise the description line shows.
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
                // A missing description renders as an empty line rather than removing the row.
                Text(
                    membership?.descriptionText ?: "",
                    color = PtlsColors.inverseText,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 12.dp)
                )
            }
            // Padding, then drawBehind, then padding again places the 1px divider 11dp below the
            // text above and 10dp above this row's content.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 11.dp)
                    .drawBehind { drawLine(Color(0x29F3DFAD), Offset(0f, 0f), Offset(size.width, 0f), 1.dp.toPx()) }
                    .padding(top = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Lifetime members get a fixed benefits line; the hotel part is added only when
                // the availability check imported from the hz package passes. Limited members get
                // the remaining-days text for endDateText, falling back to the description and
                // then to empty.
                Text(
                    if (lifetimeMember) {
                        "全站线路 · ${if (huazhuAvailable()) "协议价酒店 · " else ""}年度赠线"
                    } else {
                        // LocalDate.now() is read during composition, so the remaining days change
                        // only when this card recomposes.
                        limitedRemainingDaysText(membership?.endDateText ?: "", LocalDate.now()) ?: membership?.descriptionText ?: ""
                    },
                    color = Color(0xFFD9E9E3),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                // This pill is decoration only; the tap is handled by the card's clickable.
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

private fun vectorIcon(
    icon: ImageVector,
    contentDescription: String? = null
): @Composable (modifier: Modifier) -> Unit {
    return { modifier -> Icon(icon, contentDescription = contentDescription, modifier = modifier, tint = PtlsColors.brandGreenLight) }
}

/**
 * The returned lambda defers drawing until the caller supplies a Modifier; ProfileIconBox passes
 * its icon size this way. The default tint is brandGreen.
 */
private fun symbolIcon(
    symbol: PtlsSymbol,
    tint: Color = PtlsColors.brandGreen
): @Composable (modifier: Modifier) -> Unit {
    return { modifier -> PtlsSymbolIcon(symbol = symbol, color = tint, modifier = modifier) }
}

// Soft shadow, clipped card surface and a thin outline that follows the theme.
private fun Modifier.profileCard(shape: Shape): Modifier {
    // The shadow comes first with clip = false so it draws outside the shape. The clip then bounds
    // the background and the clicks that follow. The border is drawn last, on top of the
    // background, with the same shape.
    return this
        .shadow(
            elevation = PtlsElevation.soft,
            shape = shape,
            clip = false,
            ambientColor = Color(0x142B2418),
            spotColor = Color(0x142B2418),
        )
        .clip(shape)
        .background(PtlsColors.surfaceCard)
        .border(
            width = 1.dp,
            color = if (PtlsColors.isDarkTheme) PtlsColors.border else Color(0x141A2D28),
            shape = shape,
        )
}

private fun finalIcon(icon: PtlsFinalIcon): @Composable (modifier: Modifier) -> Unit {
    return {
        modifier ->
        PtlsFinalIcon(
            icon = icon,
            modifier = modifier,
            tint = PtlsColors.brandGreenLight,
        )
    }
}

/**
 * Section with a bold title and tiles in rows of two.
 */
@Composable
private fun ProfileFeatureGroup(
    title: String,
    features: List<ProfileFeature>
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = title,
            color = PtlsColors.bodyText,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 2.dp)
        )
        // Tiles are laid out two per row.
        features.chunked(2).forEach { rowFeatures ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Every tile has weight 1f. A lone tile in the last row therefore takes the full
                // width. Example: five features give rows of 2, 2 and 1, with the fifth tile
                // spanning the row.
                rowFeatures.forEach { feature ->
                    ProfileFeatureTile(
                        feature = feature,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}

/**
 * Card tile with an icon, a one-line title and an optional tag pill. The tag shows only when
 * feature.tag is non-null.
 */
@Composable
private fun ProfileFeatureTile(feature: ProfileFeature, modifier: Modifier = Modifier) {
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
        // Three-character titles get extra spacing from menuLabelAnnotated; other lengths render
        // unchanged.
        Text(
            text = menuLabelAnnotated(feature.title, 13f),
            color = PtlsColors.bodyText,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            modifier = Modifier.weight(1f),
        )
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

/**
 * Rounded square at 10% brand-green alpha. The icon lambda receives a Modifier sized to iconSize,
 * so one icon factory serves several box sizes.
 */
@Composable
private fun ProfileIconBox(
    icon: @Composable (Modifier) -> Unit,
    size: Dp = 32.dp,
    cornerRadius: Dp = 9.dp,
    iconSize: Dp = 19.dp,
) {
    Box(
        modifier = Modifier
            .size(size)
            .background(PtlsColors.brandGreen.copy(alpha = 0.10f), RoundedCornerShape(cornerRadius)),
        contentAlignment = Alignment.Center,
    ) {
        icon(Modifier.size(iconSize))
    }
}

/**
 * Card with the account section title and two rows: account deletion and sign-out. The caller
 * decides what each tap does; ProfileContent sends sign-out through a confirmation sheet first.
 */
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

// Account row
// ---------------------------------------------------------------------------

@Composable
private fun ProfileAccountRow(
    label: String,
    symbol: PtlsSymbol,
    onClick: () -> Unit,
) {
    // The whole row is clickable and at least 46dp tall, so the label and chevron are part of the
    // touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 46.dp)
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ProfileIconBox(
            icon = symbolIcon(symbol, PtlsColors.brandGreenPale),
            size = 32.dp,
            cornerRadius = 10.dp,
            iconSize = 18.dp,
        )
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = PtlsColors.bodyText,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        PtlsFinalIcon(
            PtlsFinalIcon.Chevron,
            Modifier.size(14.dp),
            PtlsColors.tertiaryText,
        )
    }
}

// ---------------------------------------------------------------------------
// Helpers
// ---------------------------------------------------------------------------

// Three-character labels get half-em letter spacing after the first two characters.
fun menuLabelSpacingSp(label: String, fontSizeSp: Float): List<Float> {
    // The result has one entry per UTF-16 char of the label, which menuLabelAnnotated relies on
    // when it indexes. Example: font size 13 gives halfEm 6.5, so "兑换码" gives [6.5, 6.5, 0] and
    // "我的福利" gives four zeros.
    val halfEm = fontSizeSp * 0.5f
    return when (label.length) {
        3 -> listOf(halfEm, halfEm, 0f)
        else -> List(label.length) { 0f }
    }
}

/**
 * Each char with a positive spacing gets its own letterSpacing span; chars with zero spacing are
 * appended plain. The last char of a three-char label stays unstyled, so no trailing gap is added.
 */
private fun menuLabelAnnotated(label: String, fontSizeSp: Float): AnnotatedString {
    val spacing = menuLabelSpacingSp(label, fontSizeSp)
    return buildAnnotatedString {
        label.forEachIndexed { index, char ->
            if (spacing[index] > 0f) {
                withStyle(SpanStyle(letterSpacing = spacing[index].sp)) {
                    append(char)
                }
            } else {
                append(char)
            }
        }
    }
}

/**
 * Stateless profile page. All callbacks default to no-ops, so callers pass only what they need.
 * Local state covers only the two sheets. What is clickable, and which gift entry shows, depends
 * on loggedIn and the summary state.
 */
@Composable
fun ProfileContent(
    loggedIn: Boolean,
    state: ProfileSummaryState,
    onUserClick: () -> Unit = {},
    onRedeemClick: () -> Unit = {},
    onMessageClick: () -> Unit = {},
    onMembershipClick: () -> Unit = {},
    onTripPlanClick: () -> Unit = {},
    onRouteClick: () -> Unit = {},
    onOrderClick: () -> Unit = {},
    onBookingClick: () -> Unit = {},
    onBenefitClick: () -> Unit = {},
    onHuazhuClick: () -> Unit = {},
    onRoadNoticeClick: () -> Unit = {},
    onReportClick: () -> Unit = {},
    onProfileClick: () -> Unit = {},
    onHelpClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    onClaimRouteClick: () -> Unit = {},
    onGiftRouteClick: () -> Unit = {},
    onAccountClick: () -> Unit = {},
    onSignOutClick: () -> Unit = {},
    onScanClick: () -> Unit = {},
    onRetryClick: () -> Unit = {},
) {
    // 已登录调用各 callback；未登录时需登录的入口统一改为调用 onUserClick。
    val requireLogin = remember(loggedIn, onUserClick) {
        { action: () -> Unit -> if (loggedIn) action else onUserClick }
    }
    // Both sheet flags use plain remember, so open sheets close when the activity is recreated.
    var showCustomerSupport by remember { mutableStateOf(false) }
    var showSignOutConfirm by remember { mutableStateOf(false) }
    val membership = state.summary?.membership
    // Effective and not limited, i.e. a lifetime member. A limited member is treated as not
    // effective here and sees the claim entry, not the gift entry.
    val membershipEffective = loggedIn && membership?.isEffective == true && !membership.isLimited

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PtlsColors.pageBackground)
            .testTag("profile_page"),
    ) {
        // 顶部栏：左侧扫码，居中“我的”，右侧设置。
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Equal-weight boxes on both sides keep the title centred, whatever the icons' widths.
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                // The modifier order gives a 44dp touch target with the click area outside the
                // 12dp padding, so the drawn glyph is 20dp. Scanning is gated by requireLogin.
                PtlsSymbolIcon(
                    symbol = PtlsSymbol.Code,
                    color = PtlsColors.secondaryText,
                    modifier = Modifier
                        .size(44.dp)
                        .semantics { contentDescription = "扫一扫" }
                        .testTag("profile_scan_entry")
                        .clickable(onClick = requireLogin(onScanClick))
                        .padding(12.dp),
                )
            }
            Text("我的", color = PtlsColors.bodyText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                // Settings is not gated, so it works while signed out.
                PtlsSymbolIcon(
                    symbol = PtlsSymbol.Gear,
                    color = PtlsColors.secondaryText,
                    modifier = Modifier
                        .size(44.dp)
                        .semantics { contentDescription = "设置" }
                        .clickable(onClick = onSettingsClick)
                        .padding(12.dp),
                )
            }
        }
        // Only this inner column scrolls; the top bar stays fixed.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 14.dp, end = 14.dp, top = 2.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            ProfileUserCard(
                isLoggedIn = loggedIn,
                summaryState = state,
                onLogin = onUserClick,
                onProfile = onProfileClick,
            )

            ProfileMembershipCard(
                isLoggedIn = loggedIn,
                state = state,
                onMembership = onMembershipClick,
                onLogin = onUserClick,
                onRetry = onRetryClick,
            )

            // The orders row is gated, so signed-out taps open login.
            ProfileOrderRow(onOrdersClick = requireLogin(onOrderClick))

            // "我的留言" leads to the comments overlay in ProfileScreen. All four entries in this
            // group require login.
            ProfileFeatureGroup(
                title = "我的内容",
                features = listOf(
                    ProfileFeature("我的线路", symbolIcon(PtlsSymbol.Book), requireLogin(onRouteClick)),
                    ProfileFeature("出行计划", symbolIcon(PtlsSymbol.CalClock), requireLogin(onTripPlanClick)),
                    ProfileFeature("我的上报", symbolIcon(PtlsSymbol.Tray), requireLogin(onReportClick)),
                    ProfileFeature("我的留言", symbolIcon(PtlsSymbol.Tray), requireLogin(onMessageClick)),
                ),
            )

            // listOfNotNull drops the hotel entry when it is unavailable, leaving three tiles. The
            // road-notice entry is the only ungated one in the group.
            ProfileFeatureGroup(
                title = "出行服务",
                features = listOfNotNull(
                    ProfileFeature("我的福利", symbolIcon(PtlsSymbol.Ticket), requireLogin(onBenefitClick)),
                    ProfileFeature("我的预约", symbolIcon(PtlsSymbol.Ticket), requireLogin(onBookingClick)),
                    // 华住会入口仅在可用时显示。
                    if (huazhuAvailable()) {
                        // Shown only when the availability check passes; the entry is also gated
                        // by login.
                        ProfileFeature("华住会", symbolIcon(PtlsSymbol.Bed), requireLogin(onHuazhuClick))
                    } else {
                        null
                    },
                    ProfileFeature("路况须知", symbolIcon(PtlsSymbol.Shield), onRoadNoticeClick),
                ),
            )

            // Five tiles, so "兑换码" sits alone on the last row. Help and contact are ungated. The
            // gift and claim entry swaps title, icon and callback on membershipEffective.
            ProfileFeatureGroup(
                title = "支持",
                features = listOf(
                    ProfileFeature("使用帮助", symbolIcon(PtlsSymbol.Ring), onHelpClick),
                    // 扫码登录网页仅已登录可用。
                    ProfileFeature("扫码登录网页", symbolIcon(PtlsSymbol.Code), requireLogin(onScanClick)),
                    ProfileFeature("联系我们", symbolIcon(PtlsSymbol.PhoneBubble), onClick = { showCustomerSupport = true }),
                    // 有效且非受限会员显示赠送线路，否则显示领取线路。
                    ProfileFeature(
                        title = if (membershipEffective) "赠送线路" else "领取线路",
                        icon = symbolIcon(if (membershipEffective) PtlsSymbol.Plane else PtlsSymbol.EnvOpen),
                        onClick = requireLogin(if (membershipEffective) onGiftRouteClick else onClaimRouteClick),
                    ),
                    ProfileFeature("兑换码", symbolIcon(PtlsSymbol.Code), requireLogin(onRedeemClick)),
                ),
            )

            // 账号分组仅登录后显示。
            if (loggedIn) {
                // Sign-out only opens the confirmation sheet; the real callback runs from the
                // sheet.
                ProfileAccountGroup(
                    onCancelAccount = onAccountClick,
                    onLogout = { showSignOutConfirm = true },
                )
            }

            // The raw error string is shown at the page bottom whenever state.error is set, even
            // if cards above also show a failure.
            state.error?.let { error ->
                Text(
                    text = error,
                    color = PtlsColors.error,
                    style = TextStyle(fontSize = 12.sp),
                )
            }
        }
    }

    // The sheets are composed after the column, so they draw above the page.
    if (showCustomerSupport) {
        CustomerSupportSheet(onDismiss = { showCustomerSupport = false })
    }
    // 注销前二次确认。
    if (showSignOutConfirm) {
        // Confirming clears the flag before calling onSignOutClick, so the sheet is already
        // dismissed when the sign-out starts.
        SignOutConfirmSheet(
            onDismiss = { showSignOutConfirm = false },
            onConfirm = { showSignOutConfirm = false; onSignOutClick() },
        )
    }
}

/**
 * modifier is applied before the clip, so it sets the outer size. modifier2 comes after clickable,
 * so its padding sits inside the tappable pill. Example: heightIn(min = 32.dp) plus vertical
 * padding of 7dp gives a pill at least 32dp tall.
 */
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
        // The label colour is fixed to bodyText; only the pill background changes per call.
        Text("重试", color = PtlsColors.bodyText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun MembershipLockedSubtitle(unlockedTracks: Int?, membershipMuted: Color) {
    // Switches to a two-line layout once the single-line text overflows its width.
    val twoLineLabel = remember(unlockedTracks) { mutableStateOf(false) }
    // With a positive count the line reads, for example, "3 条线路待解锁 · 一次买断长期可看". A null or zero
    // count joins the two fallback parts into "一次买断，长期可看".
    val trackText = if ((unlockedTracks ?: 0) > 0) "$unlockedTracks 条线路待解锁" else "一次买断，"
    val durableText = if ((unlockedTracks ?: 0) > 0) "一次买断长期可看" else "长期可看"
    // The first pass draws one unwrapped line. If layout reports a width overflow, the flag flips
    // and the next composition splits the text into two lines. The flag is remembered per count,
    // so it stays two-line until the count changes.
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
            // Each half also refuses to wrap, so a line that is still too long is cut rather than
            // reflowed.
            Text(trackText, color = membershipMuted, fontSize = 12.sp, softWrap = false)
            Text(durableText, color = membershipMuted, fontSize = 12.sp, softWrap = false)
        }
    }
}

/**
 * Full-width orders card. The whole card is one tap target for onOrdersClick; the "全部订单" label is
 * not a separate link.
 */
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
        // The arguments are positional: box size 32dp, corner 9dp, icon 20dp.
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

/**
 * One tile's data: title, icon lambda, click action and an optional tag pill. Because it is a data
 * class, equality compares the lambdas by reference.
 */
private data class ProfileFeature(
  val title: String,
  val icon: @Composable (Modifier) -> Unit,
  val onClick: () -> Unit,
  val tag: String? = null,
)

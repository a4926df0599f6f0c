package com.talvedor.lushu.android.features.profile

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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.talvedor.lushu.android.core.network.rememberNetworkAvailable
import com.talvedor.lushu.android.features.auth.AuthViewModel
import com.talvedor.lushu.android.features.routedetail.poi.MyPoiCommentsScreen
import com.talvedor.lushu.android.features.routedetail.poi.MyPoiCommentsViewModel
import com.talvedor.lushu.android.features.weblogin.WebLoginScreen
import com.talvedor.lushu.android.features.weblogin.WebLoginViewModel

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
    val authState by authViewModel.uiState.collectAsState()
    val profileUiState by viewModel.state.collectAsState()
    // Everything below reads this derived state rather than profileUiState, so what is shown
    // always depends on the current sign-in flag and session epoch as well as the loaded summary.
    val profileVisibleState = profileSummaryVisibleState(
        authenticated = authState.isSignedIn,
        sessionEpoch = authState.sessionEpoch,
        state = profileUiState
    )
    // Keyed on sign-in and epoch, so signing in or out or starting a new session reloads the
    // summary. Recomposition alone never reloads it.
    LaunchedEffect(authState.isSignedIn, authState.sessionEpoch) {
        viewModel.load(authState.isSignedIn, authState.sessionEpoch, foreground = true)
    }
    // 网络恢复时，若已登录且摘要加载失败、没有可显示的摘要，自动重试一次。
    val networkAvailable = rememberNetworkAvailable()
    // The effect keys leave out the summary state, so this check runs only when connectivity,
    // sign-in or the session epoch changes. An error that arrives while the network is already up
    // does not trigger a retry here.
    LaunchedEffect(networkAvailable, authState.isSignedIn, authState.sessionEpoch) {
        if (networkAvailable && authState.isSignedIn &&
            profileVisibleState.error != null && profileVisibleState.summary == null
        ) {
            viewModel.load(authState.isSignedIn, authState.sessionEpoch, foreground = true)
        }
    }

    val sessionEpoch = authState.sessionEpoch
    // Unlike the web-login flag, this one is not saved. It resets to closed on each new session
    // epoch.
    var myPoiCommentsOpen by remember(sessionEpoch) { mutableStateOf(false) }
    // This flag survives recreation through saved state and resets to closed when the session
    // identity changes.
    var webLoginOpen by rememberSaveable(authState.sessionIdentity) { mutableStateOf(false) }
    // Each overlay requires sign-in. Once signed out, the screen falls through to the profile list
    // even if a flag is still true.
    if (webLoginOpen && authState.isSignedIn) {
        // The key includes the session identity, so a different identity gets its own view model
        // instead of reusing the stored one.
        val webLoginViewModel: WebLoginViewModel = viewModel(key = "web-login-${authState.sessionIdentity}")
        // Example hint: nickname "Ann" and mobile "138****0000" give "Ann · 138****0000". The
        // default nickname "路书用户" and a mobile without '*' are dropped. If nothing is left, the
        // hint is null rather than an empty string.
        WebLoginScreen(
            viewModel = webLoginViewModel,
            accountHint = profileVisibleState.summary?.let { summary ->
                listOf(
                    summary.nickname.takeIf { it != "路书用户" },
                    summary.maskedMobile.takeIf { '*' in it }
                ).filterNotNull().filter(String::isNotBlank).distinct()
                    .joinToString(" · ").takeIf(String::isNotBlank)
            },
            onBack = {
                webLoginOpen = false
            }
        )
        // The web-login screen replaces the whole profile screen and is checked first, so it wins
        // if both overlays are open.
        return
    }

    if (myPoiCommentsOpen && authState.isSignedIn) {
        // Scoped per session epoch, so comments from an earlier session never reuse this view
        // model.
        val commentsViewModel: MyPoiCommentsViewModel = viewModel(key = "my-poi-comments-${authState.sessionEpoch}")
        MyPoiCommentsScreen(
            viewModel = commentsViewModel,
            onBack = { myPoiCommentsOpen = false }
        )
        return
    }
    ProfileContent(
        authenticated = authState.isSignedIn,
        profileState = profileVisibleState,
        onLoginClick = onLoginClick,
        onMembershipClick = onMembershipClick,
        onPoiCommentsClick = { myPoiCommentsOpen = true },
        onRetryClick = {
            viewModel.load(authState.isSignedIn, authState.sessionEpoch, foreground = true)
        },
        onTripPlansClick = onTripPlansClick,
        onMyRoutesClick = onMyRoutesClick,
        onOrdersClick = onOrdersClick,
        onReservationsClick = onReservationsClick,
        onExtraClick = onExtraClick,
        onHotelClick = onHotelClick,
        onRoadConditionsClick = onRoadConditionsClick,
        onMyRoadReportsClick = onMyRoadReportsClick,
        onProfileEditClick = onProfileEditClick,
        onHelpClick = onHelpClick,
        onSettingsClick = onSettingsClick,
        onGiftClaimClick = onGiftClaimClick,
        onAnnualGiftClick = onAnnualGiftClick,
        onAccountDeleteClick = onAccountDeleteClick,
        onSignOutClick = onSignOutClick,
        onWebLoginClick = { webLoginOpen = true }
    )
}

@Composable
private fun ProfileContent(
    authenticated: Boolean,
    profileState: ProfileSummaryState,
    onLoginClick: () -> Unit,
    onMembershipClick: () -> Unit,
    onPoiCommentsClick: () -> Unit,
    onRetryClick: () -> Unit,
    onTripPlansClick: () -> Unit,
    onMyRoutesClick: () -> Unit,
    onOrdersClick: () -> Unit,
    onReservationsClick: () -> Unit,
    onExtraClick: () -> Unit,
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
    onWebLoginClick: () -> Unit
) {
    val loadedState = profileState.summary
    val summary = loadedState?.summary
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val bottomBarHeight = LocalMainBottomBarHeight.current

    val cardShape = RoundedCornerShape(18.dp)
    val cardModifier = Modifier
        .fillMaxWidth()
        .clip(cardShape)
        .background(Color(0xFFF8F5EF))
        .border(width = 1.dp, color = Color.White, shape = cardShape)
        .padding(14.dp)

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFFBF8F2)),
        contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 14.dp, bottom = bottomBarHeight + 10.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            // A loaded summary is shown even during a reload. Signed-in users with no summary and
            // no load in progress get the same login header as signed-out users.
            when {
                summary != null -> ProfileHeader(
                    nickname = summary.nickname,
                    preferenceText = summary.stylePreferenceText,
                    golden = loadedState.avatarHighlighted,
                    onClick = onProfileEditClick
                )
                profileState.loading -> LoadingProfileHeader()
                authenticated -> AnonymousProfileHeader(
                    loading = false,
                    onLoginClick = onLoginClick
                )
                else -> AnonymousProfileHeader(
                    loading = false,
                    onLoginClick = onLoginClick
                )
            }
        }

        item {
            when {
                // The error card appears only when there is nothing to show. A summary that is
                // kept through a failed reload still wins over the error.
                profileState.error != null && summary == null -> SummaryErrorCard(
                    message = profileState.error.message,
                    onRetryClick = onRetryClick
                )
                summary != null -> SummaryCard(
                    stats = summary.stats,
                    onOrdersClick = onOrdersClick,
                    onFavoritesClick = onMyRoutesClick,
                    onFootprintsClick = onTripPlansClick
                )
                profileState.loading -> SkeletonCard()
                else -> AnonymousSummaryCard()
            }
        }

        item {
            ServiceSection(
                showRestore = summary != null,
                showMemberRights = authenticated,
                onRestorePlanClick = onTripPlansClick,
                onMyOrdersClick = onOrdersClick,
                onMyReservationsClick = onReservationsClick,
                onExtraClick = onExtraClick,
                onHotelClick = onHotelClick,
                onRoadConditionsClick = onRoadConditionsClick,
                onRoadReportsClick = onMyRoadReportsClick,
                onMemberRightsClick = onMembershipClick
            )
        }

    }
}

@Composable
private fun LoadingProfileHeader() {
    SkeletonCard(height = 110.dp)
}

@Composable
private fun SummaryErrorCard(
    message: String,
    onRetryClick: () -> Unit
) {
    val shape = RoundedCornerShape(28.dp)
    val border = BorderStroke(1.dp, Color.White)
    // The shadow comes before the clip and does not clip itself, so it draws outside the rounded
    // shape. The clip then rounds the background and border.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(18.dp, shape, clip = false)
            .clip(shape)
            .background(Color(0xFFFFF7F6))
            .border(border, shape)
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = message,
                color = RouteStyleRed,
                style = RouteTextStyles.BodyStrong,
                textAlign = TextAlign.Center
            )
            Box(
                modifier = Modifier
                    .height(34.dp)
                    .clip(CircleShape)
                    .background(RouteStyleRed)
                    .clickable(onClick = onRetryClick)
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "重试",
                    color = RouteStylePaper,
                    style = RouteTextStyles.CaptionStrong,
                    maxLines = 1
                )
            }
        }
    }
}

@Composable
private fun AnonymousSummaryCard() {
    // Signed-out users see the animated placeholder in the stats slot, not empty stats.
    SkeletonCard()
}

@Composable
private fun SkeletonCard(height: Dp = SummaryHeight) {
    val shape = RoundedCornerShape(28.dp)
    val transition = rememberInfiniteTransition(label = "profile-skeleton")
    // The progress runs past 0 and 1 so the band starts and ends off the card. At -0.35 the
    // gradient runs from x -492 to -252. At 1.35 it runs from x 732 to 972.
    val shimmerProgress by transition.animateFloat(
        initialValue = -0.35f,
        targetValue = 1.35f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1250, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "profile-skeleton-progress"
    )
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .shadow(18.dp, shape, clip = false)
            .clip(shape)
            .background(RouteStylePaper)
            .border(BorderStroke(1.dp, Color.White), shape)
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color.White.copy(alpha = 0.72f),
                        Color.Transparent
                    ),
                    start = Offset(shimmerProgress * 720f - 240f, 0f),
                    end = Offset(shimmerProgress * 720f, 720f)
                )
            )
    )
}

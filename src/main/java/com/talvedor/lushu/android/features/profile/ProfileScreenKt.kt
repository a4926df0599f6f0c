package com.talvedor.lushu.android.features.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.features.routedetail.hz.huazhuAvailable
import com.talvedor.lushu.android.ui.components.PtlsSymbol
import com.talvedor.lushu.android.ui.components.PtlsSymbolIcon
import com.talvedor.lushu.android.ui.theme.PtlsColors

/**
 * Entries that need an account are wrapped in requireLogin. While logged out, tapping them calls
 * onUserClick instead of the feature's own callback. Settings, help, road notice and contact stay
 * open to everyone.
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
) {
    // 已登录调用各 callback；未登录时需登录的入口统一改为调用 onUserClick。
    val requireLogin = remember(loggedIn, onUserClick) {
        { action: () -> Unit -> if (loggedIn) action else onUserClick }
    }
    // These flags live in plain remember, so an open sheet is forgotten if the activity is
    // recreated.
    var showCustomerSupport by remember { mutableStateOf(false) }
    var showSignOutConfirm by remember { mutableStateOf(false) }
    val membership = state.summary?.membership
    // This is false when logged out, when summary or membership is null, or when the membership is
    // limited. The route entry's title, icon and callback all follow this one flag, so they always
    // switch together.
    val membershipEffective = loggedIn && membership?.isEffective() == true && membership.isLimited().not()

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
            // Both side boxes take weight(1f), so they always split the leftover width equally and
            // the title stays centred whatever the icon sizes.
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                // Modifier order matters here. size(44.dp) comes before clickable, so the whole
                // 44dp square is tappable. The trailing padding(12.dp) then leaves 20dp (44 -
                // 2*12) for the glyph.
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
        // Everything below the top bar scrolls together while the top bar stays fixed. Items are
        // spaced 10dp apart.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 14.dp, end = 14.dp, top = 2.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            ProfileUserCard(
                loggedIn = loggedIn,
                state = state,
                onUserClick = onUserClick,
                onProfileClick = onProfileClick,
            )

            ProfileMembershipCard(
                loggedIn = loggedIn,
                state = state,
                onRedeemClick = onRedeemClick,
                onUserClick = onUserClick,
                onMembershipClick = onMembershipClick,
            )

            // Orders need login, so this row is gated like the feature rows.
            ProfileOrderRow(onOpen = requireLogin(onOrderClick))

            ProfileFeatureGroup(
                title = "我的内容",
                items = listOf(
                    ProfileFeature("我的线路", symbolIcon(PtlsSymbol.Book), requireLogin(onRouteClick)),
                    ProfileFeature("出行计划", symbolIcon(PtlsSymbol.CalClock), requireLogin(onTripPlanClick)),
                    ProfileFeature("我的上报", symbolIcon(PtlsSymbol.Tray), requireLogin(onReportClick)),
                    ProfileFeature("我的留言", symbolIcon(PtlsSymbol.Tray), requireLogin(onMessageClick)),
                ),
            )

            ProfileFeatureGroup(
                title = "出行服务",
                items = listOfNotNull(
                    ProfileFeature("我的福利", symbolIcon(PtlsSymbol.Ticket), requireLogin(onBenefitClick)),
                    ProfileFeature("我的预约", symbolIcon(PtlsSymbol.Ticket), requireLogin(onBookingClick)),
                    // 华住会入口仅在可用时显示。
                    if (huazhuAvailable()) {
                        // listOfNotNull drops the null branch, so when Huazhu is unavailable the
                        // group simply has one fewer row rather than a gap. huazhuAvailable() is
                        // re-read on every recomposition.
                        ProfileFeature("华住会", symbolIcon(PtlsSymbol.Bed), requireLogin(onHuazhuClick))
                    } else {
                        null
                    },
                    ProfileFeature("路况须知", symbolIcon(PtlsSymbol.Shield), onRoadNoticeClick),
                ),
            )

            ProfileFeatureGroup(
                title = "支持",
                items = listOf(
                    ProfileFeature("使用帮助", symbolIcon(PtlsSymbol.Ring), onHelpClick),
                    // 扫码登录网页仅已登录可用。
                    ProfileFeature("扫码登录网页", symbolIcon(PtlsSymbol.Code), requireLogin(onScanClick)),
                    ProfileFeature("联系我们", symbolIcon(PtlsSymbol.PhoneBubble)) { showCustomerSupport = true },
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
                ProfileAccountGroup(
                    onAccount = onAccountClick,
                    onSignOut = { showSignOutConfirm = true },
                )
            }

            // A non-null error is shown as the last item, below all groups, so it may need
            // scrolling to be seen.
            state.error?.let { error ->
                Text(
                    text = error,
                    color = PtlsColors.error,
                    style = TextStyle(fontSize = 12.sp),
                )
            }
        }
    }

    // The sheets are emitted after the page Column, outside the scrolling area, so they are not
    // part of the scrolled content.
    if (showCustomerSupport) {
        CustomerSupportSheet(onDismiss = { showCustomerSupport = false })
    }
    // 注销前二次确认。
    if (showSignOutConfirm) {
        // Confirming hides the sheet first and then calls onSignOutClick. Dismissing only hides
        // it, so sign-out never runs without an explicit confirm.
        SignOutConfirmSheet(
            onDismiss = { showSignOutConfirm = false },
            onConfirm = { showSignOutConfirm = false; onSignOutClick() },
        )
    }
}

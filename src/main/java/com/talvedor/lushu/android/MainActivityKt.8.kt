package com.talvedor.lushu.android

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.talvedor.lushu.android.core.analytics.UsageAnalytics
import com.talvedor.lushu.android.core.analytics.USAGE_TAB_PAGES
import com.talvedor.lushu.android.core.config.DisplayPreferenceStore
import com.talvedor.lushu.android.core.network.rememberNetworkAvailable
import com.talvedor.lushu.android.features.auth.AuthViewModel
import com.talvedor.lushu.android.features.benefits.BenefitViewModel
import com.talvedor.lushu.android.features.home.HomeViewModel
import com.talvedor.lushu.android.features.home.visibleHomeMembershipState
import com.talvedor.lushu.android.features.listings.ListingsViewModel
import com.talvedor.lushu.android.features.offline.OfflineDownloadedRouteEntry
import com.talvedor.lushu.android.features.routedetail.hz.HzBookingHost
import com.talvedor.lushu.android.features.routedetail.hz.HzBookingViewModel
import com.talvedor.lushu.android.ui.components.InlineOfflineNotice
import com.talvedor.lushu.android.ui.components.PtlsBottomTabBar
import com.talvedor.lushu.android.ui.theme.PtlsColors

// Main tab host: wires the view models and effects and lays out the tab scaffold with its
// bottom bar, tab content and the booking host overlay.
@Composable
private fun MainTabs(
    authViewModel: AuthViewModel,
    homeViewModel: HomeViewModel,
    onOpenRoute: (Int) -> Unit,
    onOpenGuidePurchase: (OfflineDownloadedRouteEntry.ExpiredWithoutGuide) -> Unit,
    onOpenSearch: () -> Unit,
    onOpenTopic: (Int) -> Unit,
    onOpenHzRenewal: () -> Unit,
    onOpenBazi: () -> Unit,
    onOpenCustomRoute: () -> Unit,
    onOpenXiAn: () -> Unit,
    onOpenFeedback: () -> Unit,
    onOpenHzOrders: () -> Unit,
    onOpenMembership: () -> Unit,
    onContactSupport: () -> Unit,
    onChangePassword: () -> Unit,
    onOpenPlanner: () -> Unit,
    onOpenNotice: (String) -> Unit,
    onOpenOfflineMaps: () -> Unit,
    onOpenDownloads: () -> Unit,
    onOpenInvoices: () -> Unit,
    onLogout: () -> Unit,
    onOpenTransport: () -> Unit,
    onAccountSecurity: () -> Unit,
    onOpenWallet: () -> Unit,
    onOpenHzOrderDetail: (String) -> Unit,
    onBookRoute: (String) -> Unit,
    onClaimBenefit: (String) -> Unit,
    onCompareListing: (Int) -> Unit,
    onOpenCustomerService: () -> Unit,
    onOpenAllListings: () -> Unit,
    onCollectListing: (Int) -> Unit,
    requestedTab: Int,
    onConsumeRequestedTab: () -> Unit,
) {
    val authState by authViewModel.uiState.collectAsState()
    val membershipState by homeViewModel.membership.collectAsState()
    val activeSessionIdentity by homeViewModel.membershipSessionIdentity.collectAsState()
    // The membership view model reports the session its membership was requested for, while auth
    // reports the session now active. Both go to `visibleHomeMembershipState` so it can compare
    // them, instead of trusting the membership value alone.
    val homeMembershipState =
        visibleHomeMembershipState(
            requestedSessionIdentity = activeSessionIdentity,
            activeSessionIdentity = authState.sessionIdentity,
            membership = membershipState,
        )
    // `rememberSaveable` keeps the selected tab across configuration changes and saved-state
    // restoration.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    // Only tabs 0..3 are applied and consumed. Any other value leaves both the current selection
    // and the pending request untouched.
    LaunchedEffect(requestedTab) {
        val tab = requestedTab
        if (tab in 0..3) {
            selectedTab = tab
            onConsumeRequestedTab()
        }
    }
    // Membership loads only while a tab other than 0 is shown. It reloads on tab switches and
    // whenever sign-in state or session identity changes.
    LaunchedEffect(selectedTab, authState.isSignedIn, authState.sessionIdentity) {
        if (selectedTab != 0) {
            homeViewModel.loadMembership(
                isSignedIn = authState.isSignedIn,
                sessionIdentity = authState.sessionIdentity,
            )
        }
    }
    val listingsViewModel: ListingsViewModel = viewModel()
    // Keying on the session identity gives each signed-in session its own view model instance.
    // After a sign-in or account change, state from the previous session is not reused.
    val benefitViewModel: BenefitViewModel = viewModel(key = "benefit-catalog-${authState.sessionIdentity}")
    // Keyed per session for the same reason as the benefit view model, and it is also shared with
    // `HzBookingHost` below, so the overlay and the tab content see one booking state.
    val hzBookingViewModel: HzBookingViewModel = viewModel(key = "tabs-hz-${authState.sessionIdentity}")
    val pageContext = LocalContext.current
    LaunchedEffect(selectedTab) {
        // `getOrNull` means a tab index past the end of `USAGE_TAB_PAGES` logs no page view.
        USAGE_TAB_PAGES.getOrNull(selectedTab)?.let { page ->
            UsageAnalytics.page(pageContext, page, isTab = true)
        }
    }
    val darkHomeChrome = shouldUseDarkHomeChrome(
        selectedTab = selectedTab,
        darkThemeEnabled = DisplayPreferenceStore.rememberDarkThemeEnabled(),
    )
    // This matches the scaffold's dark container color, so the tab bar blends with the page in
    // dark home chrome.
    val tabBarBackground = if (darkHomeChrome) Color(0xFF121815) else PtlsColors.secondaryBackground
    val isOnline = rememberNetworkAvailable()

    // Keyed on `darkHomeChrome`, so bar icon appearance is reapplied only when the chrome flips.
    // Dark chrome gets light icons. `onDispose` restores nothing, so the last appearance outlives
    // this screen.
    DisposableEffect(darkHomeChrome) {
        // A context that is not an `Activity` has no window, and the bar update is skipped.
        val activity = pageContext as? Activity
        val window = activity?.window
        if (window != null) {
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            controller.isAppearanceLightStatusBars = !darkHomeChrome
            controller.isAppearanceLightNavigationBars = !darkHomeChrome
        }
        onDispose { }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
        topBar = {
            if (!isOnline) {
                InlineOfflineNotice(
                    modifier = Modifier.statusBarsPadding(),
                )
            }
        },
        bottomBar = {
            PtlsBottomTabBar(
                selectedIndex = selectedTab,
                onSelect = { selectedTab = it },
                darkMode = darkHomeChrome,
            )
        },
        containerColor = if (darkHomeChrome) Color(0xFF121815) else PtlsColors.pageBackground,
    ) { padding ->
        MainTabsContent(
            homeViewModel = homeViewModel,
            onOpenRoute = onOpenRoute,
            onBookRoute = onBookRoute,
            onClaimBenefit = onClaimBenefit,
            onOpenGuidePurchase = onOpenGuidePurchase,
            onOpenSearch = onOpenSearch,
            onOpenHzRenewal = onOpenHzRenewal,
            onOpenXiAn = onOpenXiAn,
            homeMembershipState = homeMembershipState,
            hzBookingViewModel = hzBookingViewModel,
            authState = authState,
            onOpenOfflineMaps = onOpenOfflineMaps,
            onOpenBazi = onOpenBazi,
            onOpenPlanner = onOpenPlanner,
            onOpenNotice = onOpenNotice,
            onOpenTopic = onOpenTopic,
            onOpenCustomRoute = onOpenCustomRoute,
            listingsViewModel = listingsViewModel,
            benefitViewModel = benefitViewModel,
            onCompareListing = onCompareListing,
            onOpenAllListings = onOpenAllListings,
            onCollectListing = onCollectListing,
            authViewModel = authViewModel,
            onOpenFeedback = onOpenFeedback,
            onOpenHzOrders = onOpenHzOrders,
            onOpenMembership = onOpenMembership,
            onOpenDownloads = onOpenDownloads,
            onOpenInvoices = onOpenInvoices,
            onLogout = onLogout,
            onOpenTransport = onOpenTransport,
            onContactSupport = onContactSupport,
            onChangePassword = onChangePassword,
            onAccountSecurity = onAccountSecurity,
            onOpenWallet = onOpenWallet,
            onOpenCustomerService = onOpenCustomerService,
            selectedTab = selectedTab,
            setSelectedTab = { selectedTab = it },
            padding = padding,
        )
        }
        // Declared after the `Scaffold` inside the `Box`, so the booking host draws on top of the
        // tabs and the bottom bar.
        HzBookingHost(
            viewModel = hzBookingViewModel,
            onContinuePayment = onOpenHzOrderDetail,
        )
    }
}

package com.talvedor.lushu.android

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Process
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.talvedor.lushu.android.features.auth.AuthViewModel
import com.talvedor.lushu.android.features.benefits.BenefitCatalogScreen
import com.talvedor.lushu.android.features.benefits.BenefitViewModel
import com.talvedor.lushu.android.features.home.HomeMembershipState
import com.talvedor.lushu.android.features.home.HomeScreen
import com.talvedor.lushu.android.features.home.HomeViewModel
import com.talvedor.lushu.android.features.home.isActiveMember
import com.talvedor.lushu.android.features.home.isIdentityKnown
import com.talvedor.lushu.android.features.listings.ActivityListScreen
import com.talvedor.lushu.android.features.listings.ListingsViewModel
import com.talvedor.lushu.android.features.profile.ProfileScreen
import com.talvedor.lushu.android.features.profile.ProfileSummaryViewModel
import com.talvedor.lushu.android.features.routedetail.hz.HzBookingViewModel

// Scaffold content of the main tabs: shows the screen for the selected tab inside the padding.
@Composable
private fun mainTabsContent(
    models: HomeViewModel,
    onOpen: (String) -> Unit,
    onListings: (String) -> Unit,
    onMyBookings: (String) -> Unit,
    onMyPublished: (String) -> Unit,
    onMessages: () -> Unit,
    onFavorites: () -> Unit,
    onEntitlements: () -> Unit,
    ownerIdentityRow: HomeMembershipState,
    hzBookingModels: HzBookingViewModel,
    loginUiState: State<AuthViewModel.UiState>,
    onLogin: () -> Unit,
    onTermsOfUse: () -> Unit,
    onPrivacyPolicy: () -> Unit,
    onHomeCategory: (String) -> Unit,
    onPublishedSelect: (String) -> Unit,
    onExpiredGuideUpdate: () -> Unit,
    listingsModels: ListingsViewModel,
    benefitModels: BenefitViewModel,
    onCreateActivity: (String) -> Unit,
    onApplyIdentity: () -> Unit,
    onBenefitOrder: (String) -> Unit,
    auth: AuthViewModel,
    onNotificationSettings: () -> Unit,
    onDataPrivacy: () -> Unit,
    onHelpSupport: () -> Unit,
    onFeedback: () -> Unit,
    onLoadAppUpdateConfig: () -> Unit,
    onCheckAppUpdate: () -> Unit,
    test3: () -> Unit,
    test4: () -> Unit,
    test5: () -> Unit,
    test6: () -> Unit,
    test7: () -> Unit,
    test8: () -> Unit,
    selectedTab: MutableIntState,
    contentPadding: PaddingValues,
) {
    Box(modifier = Modifier.padding(contentPadding)) {
        // Tabs 0 to 2 are explicit; any other value, including negatives, shows the profile
        // screen.
        when (selectedTab.intValue) {
            0 ->
                HomeScreen(
                    models,
                    loginUiState.value.isSignedIn,
                    loginUiState.value.sessionIdentity,
                    onOpen,
                    onListings,
                    onMyBookings,
                    onMyPublished,
                    onMessages,
                    onFavorites,
                    onEntitlements,
                    remember(ownerIdentityRow, hzBookingModels) {
                        {
                            // Keyed on ownerIdentityRow, so the lambda is rebuilt when the
                            // membership state changes and trigger gets the current member and
                            // identity flags.
                            hzBookingModels.trigger(
                                isActiveMember(ownerIdentityRow),
                                isIdentityKnown(ownerIdentityRow)
                            )
                        }
                    },
                    remember(loginUiState, onLogin, onTermsOfUse) {
                        {
                            // The lambda is keyed on the State object, not its value, so it reads
                            // the sign-in flag at click time. Signed in calls onLogin, otherwise
                            // onTermsOfUse.
                            if (loginUiState.value.isSignedIn) {
                                onLogin()
                            } else {
                                onTermsOfUse()
                            }
                        }
                    },
                    onPrivacyPolicy,
                    onHomeCategory,
                    onPublishedSelect,
                    onExpiredGuideUpdate
                )
            1 -> ActivityListScreen(listingsModels, onListings)
            2 ->
                BenefitCatalogScreen(
                    benefitModels.controller,
                    ownerIdentityRow,
                    onCreateActivity,
                    onTermsOfUse,
                    onExpiredGuideUpdate,
                    onApplyIdentity,
                    onBenefitOrder
                )
            else -> {
                // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so
                // switching tabs reuses it while that owner lives.
                val summaryViewModel: ProfileSummaryViewModel = viewModel()
                ProfileScreen(
                    auth,
                    summaryViewModel,
                    onTermsOfUse,
                    onExpiredGuideUpdate,
                    onEntitlements,
                    onNotificationSettings,
                    onDataPrivacy,
                    onHelpSupport,
                    remember(ownerIdentityRow, hzBookingModels) {
                        {
                            // Same trigger as the home tab, built from the current
                            // ownerIdentityRow.
                            hzBookingModels.trigger(
                                isActiveMember(ownerIdentityRow),
                                isIdentityKnown(ownerIdentityRow)
                            )
                        }
                    },
                    onPrivacyPolicy,
                    onFeedback,
                    onLoadAppUpdateConfig,
                    onCheckAppUpdate,
                    test3,
                    test4,
                    test5,
                    test6,
                    test7,
                    test8
                )
            }
        }
    }
}

/**
 * Null or "_" gives an empty list. Entries that are not integers, including ones with spaces, and
 * values of 0 or below are dropped. Duplicates are removed, keeping first-seen order: "3,1,x,0,3"
 * gives [3, 1].
 */
fun parseDayIndices(value: String?): List<Int> =
    value
        ?.takeUnless { it == "_" }
        ?.split(',')
        ?.mapNotNull { it.toIntOrNull()?.takeIf { day -> day > 0 } }
        ?.distinct()
        ?: emptyList()

fun assetPageConnectivityBarOffset(route: String?): Dp? =
    when {
        // A null route, or any route without the "routeMap/" prefix, gives no offset.
        route?.startsWith("routeMap/") == true -> 72.dp
        else -> null
    }

// 关闭 app 意味着整个进程退出，而不是仅仅回到上一个页面。
private fun closeAppAndExitProcess(context: Context) {
    (context as? Activity)?.finishAffinity()
    // The kill is posted to the main looper 350 ms later, so the activities finished above get
    // time to close first. If context is not an Activity, nothing is finished and only the process
    // is killed.
    Handler(Looper.getMainLooper()).postDelayed(
        { Process.killProcess(Process.myPid()) },
        350
    )
}

// Tab 3 always uses the dark chrome; the home tab only when the dark theme is on.
fun shouldUseDarkHomeChrome(selectedTab: Int, darkThemeEnabled: Boolean): Boolean =
    selectedTab == 3 || (selectedTab == 0 && darkThemeEnabled)

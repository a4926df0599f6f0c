/*
 * Hosts the app's single activity and the Compose navigation graph behind it. The activity reports
 * foreground and background to usage analytics, applies a font-scale override, clears leftover
 * offline packages on an IO coroutine and sets PtlsAppScaffold as its content. PtlsAppScaffold
 * restores the session, collects the session and payment event flows, and registers every string
 * route; helper functions build route strings that match those templates from screen data. Most
 * destinations read the sign-in flag and session identity from AuthViewModel's state and key their
 * view models by that identity. Entries opened under another session are sent back to the route
 * page or to login. Payment, update and terms dialogs are drawn over the NavHost from shared state
 * holders.
 */
package com.talvedor.lushu.android

import com.talvedor.lushu.android.features.routedetail.RouteDetailScreen
import com.talvedor.lushu.android.features.routedetail.JourneyDayItem
import com.talvedor.lushu.android.features.routedetail.poi.RoutePoiDetailScreen
import com.talvedor.lushu.android.features.routedetail.poi.RoutePoiDetailViewModel
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.navigation.compose.currentBackStackEntryAsState
import com.talvedor.lushu.android.features.payment.PaymentSuccessSheet
import com.talvedor.lushu.android.features.webview.ExternalWebScreen
import com.talvedor.lushu.android.ui.components.OperationFeedbackHost
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.os.Process
import android.util.Base64
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.talvedor.lushu.android.core.analytics.USAGE_TAB_PAGES
import com.talvedor.lushu.android.core.analytics.UsageAnalytics
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.config.AccountScopedStores
import com.talvedor.lushu.android.core.config.DisplayPreferenceStore
import com.talvedor.lushu.android.core.image.OfflinePackageImageLoaderInstaller
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.SessionCenter
import com.talvedor.lushu.android.core.network.rememberNetworkAvailable
import com.talvedor.lushu.android.core.network.userVisibleMessage
import com.talvedor.lushu.android.core.push.GetuiBootstrap
import com.talvedor.lushu.android.core.push.PushCidRegistrar
import com.talvedor.lushu.android.core.push.PushOptInStore
import com.talvedor.lushu.android.core.update.AppUpdateConfig
import com.talvedor.lushu.android.core.update.AppUpdateFetchResult
import com.talvedor.lushu.android.core.update.AppUpdatePromptStore
import com.talvedor.lushu.android.core.update.AppUpdateService
import com.talvedor.lushu.android.features.auth.AuthViewModel
import com.talvedor.lushu.android.features.auth.LoginScreen
import com.talvedor.lushu.android.features.benefits.BenefitCatalogScreen
import com.talvedor.lushu.android.features.benefits.BenefitClaimScreen
import com.talvedor.lushu.android.features.benefits.BenefitDetailScreen
import com.talvedor.lushu.android.features.benefits.BenefitMethod
import com.talvedor.lushu.android.features.benefits.BenefitOrderScreen
import com.talvedor.lushu.android.features.benefits.BenefitPaymentOutcome
import com.talvedor.lushu.android.features.benefits.BenefitRecordsScreen
import com.talvedor.lushu.android.features.benefits.BenefitSuccessScreen
import com.talvedor.lushu.android.features.benefits.BenefitUiState
import com.talvedor.lushu.android.features.benefits.BenefitViewModel
import com.talvedor.lushu.android.features.commerce.CommerceAddressesScreen
import com.talvedor.lushu.android.features.commerce.CommerceOrderScreen
import com.talvedor.lushu.android.features.commerce.CommerceOrdersScreen
import com.talvedor.lushu.android.features.commerce.CommercePurchaseRoutingScreen
import com.talvedor.lushu.android.features.commerce.CommercePurchaseScreen
import com.talvedor.lushu.android.features.commerce.CommerceViewModel
import com.talvedor.lushu.android.features.commerce.isCommerceOrderId
import com.talvedor.lushu.android.features.gifting.AnnualGiftScreen
import com.talvedor.lushu.android.features.gifting.GiftClaimResultScreen
import com.talvedor.lushu.android.features.gifting.GiftClaimScreen
import com.talvedor.lushu.android.features.gifting.GiftConfirmationScreen
import com.talvedor.lushu.android.features.gifting.GiftHistoryScreen
import com.talvedor.lushu.android.features.gifting.GiftRecordDetailScreen
import com.talvedor.lushu.android.features.gifting.GiftRouteSelectionScreen
import com.talvedor.lushu.android.features.gifting.GiftSharePayload
import com.talvedor.lushu.android.features.gifting.GiftShareScreen
import com.talvedor.lushu.android.features.gifting.GiftViewModel
import com.talvedor.lushu.android.features.home.HomeMembershipState
import com.talvedor.lushu.android.features.home.HomeScreen
import com.talvedor.lushu.android.features.home.HomeViewModel
import com.talvedor.lushu.android.features.home.isActiveMember
import com.talvedor.lushu.android.features.home.isIdentityKnown
import com.talvedor.lushu.android.features.home.visibleHomeMembershipState
import com.talvedor.lushu.android.features.listings.ActivityListScreen
import com.talvedor.lushu.android.features.listings.ActivitySignupLaunch
import com.talvedor.lushu.android.features.listings.ActivitySignupViewModel
import com.talvedor.lushu.android.features.listings.BenefitSignupScreen
import com.talvedor.lushu.android.features.listings.BenefitSignupViewModel
import com.talvedor.lushu.android.features.listings.ListingsViewModel
import com.talvedor.lushu.android.features.membership.MembershipRedemptionOutcome
import com.talvedor.lushu.android.features.membership.MembershipScreen
import com.talvedor.lushu.android.features.membership.MembershipViewModel
import com.talvedor.lushu.android.features.offline.OfflineAssetKind
import com.talvedor.lushu.android.features.offline.OfflineDownloadScreen
import com.talvedor.lushu.android.features.offline.OfflineDownloadViewModel
import com.talvedor.lushu.android.features.offline.OfflineDownloadedRouteEntry
import com.talvedor.lushu.android.features.offline.OfflinePackageLifecycleLock
import com.talvedor.lushu.android.features.offline.offlineDownloadDestination
import com.talvedor.lushu.android.features.payment.CommercePaymentConfirmation
import com.talvedor.lushu.android.features.payment.PaymentSuccessTarget
import com.talvedor.lushu.android.features.payment.PostPaymentRouteAction
import com.talvedor.lushu.android.features.payment.ReservationPaymentConfirmation
import com.talvedor.lushu.android.features.payment.ReservationPaymentConfirmationDialog
import com.talvedor.lushu.android.features.payment.CommercePaymentConfirmationDialog
import com.talvedor.lushu.android.features.payment.WeChatPayService
import com.talvedor.lushu.android.features.payment.WeChatPayUiEvent
import com.talvedor.lushu.android.features.payment.WeChatPayViewModel
import com.talvedor.lushu.android.features.payment.feedback
import com.talvedor.lushu.android.features.payment.shouldShowSuccessSheet
import com.talvedor.lushu.android.features.payment.successTarget
import com.talvedor.lushu.android.features.payment.verifiedGuideIdForPaidRoute
import com.talvedor.lushu.android.features.privacy.PreConsentPrivacyScreen
import com.talvedor.lushu.android.features.profile.MyRoutesScreen
import com.talvedor.lushu.android.features.profile.MyRoutesViewModel
import com.talvedor.lushu.android.features.profile.OrdersScreen
import com.talvedor.lushu.android.features.profile.OrdersViewModel
import com.talvedor.lushu.android.features.profile.ProfileEditScreen
import com.talvedor.lushu.android.features.profile.ProfileEditViewModel
import com.talvedor.lushu.android.features.profile.ProfileScreen
import com.talvedor.lushu.android.features.profile.ProfileSummaryViewModel
import com.talvedor.lushu.android.features.profile.ReservationCommerceScreen
import com.talvedor.lushu.android.features.profile.ReservationCommerceViewModel
import com.talvedor.lushu.android.features.profile.ReservationItem
import com.talvedor.lushu.android.features.profile.ReservationKind
import com.talvedor.lushu.android.features.profile.ReservationsScreen
import com.talvedor.lushu.android.features.profile.ReservationsViewModel
import com.talvedor.lushu.android.features.routedetail.RouteAlongTheWayEntry
import com.talvedor.lushu.android.features.routedetail.RouteDetailData
import com.talvedor.lushu.android.features.routedetail.access.RouteAccessState
import com.talvedor.lushu.android.features.routedetail.access.RouteAssetRouteInfo
import com.talvedor.lushu.android.features.routedetail.assets.PhotoWallViewModel
import com.talvedor.lushu.android.features.routedetail.assets.RouteAssetsViewModel
import com.talvedor.lushu.android.features.routedetail.assets.RouteHighResolutionMapScreen
import com.talvedor.lushu.android.features.routedetail.assets.RouteMapAnnotationViewModel
import com.talvedor.lushu.android.features.routedetail.assets.RoutePhotoWallScreen
import com.talvedor.lushu.android.features.routedetail.assets.RouteTextGuideScreen
import com.talvedor.lushu.android.features.routedetail.assets.TextGuideViewModel
import com.talvedor.lushu.android.features.routedetail.hz.HuazhuAvailabilityLifecycle
import com.talvedor.lushu.android.features.routedetail.hz.HzBookingHost
import com.talvedor.lushu.android.features.routedetail.hz.HzBookingViewModel
import com.talvedor.lushu.android.features.routedetail.hz.huazhuWebTargets
import com.talvedor.lushu.android.features.routedetail.hz.isHuazhuBookingTarget
import com.talvedor.lushu.android.features.routedetail.journey.JourneyDayDetailScreen
import com.talvedor.lushu.android.features.routedetail.journey.JourneyDayDetailViewModel
import com.talvedor.lushu.android.features.routedetail.journey.JourneyDayPresentation
import com.talvedor.lushu.android.features.routedetail.maps.JourneyDayMapScreen
import com.talvedor.lushu.android.features.routedetail.maps.JourneyDayMapViewModel
import com.talvedor.lushu.android.features.routedetail.maps.JourneyDayMetricsViewModel
import com.talvedor.lushu.android.features.routedetail.maps.RouteOverviewMapScreen
import com.talvedor.lushu.android.features.routedetail.maps.RouteOverviewMapViewModel
import com.talvedor.lushu.android.features.routedetail.poi.PoiCommentScreen
import com.talvedor.lushu.android.features.routedetail.poi.PoiCommentViewModel
import com.talvedor.lushu.android.features.routedetail.routeAlongTheWayEntry
import com.talvedor.lushu.android.features.routedetail.routeUsesPlayUnit
import com.talvedor.lushu.android.features.share.ShareCenter
import com.talvedor.lushu.android.features.share.ShareContent
import com.talvedor.lushu.android.features.share.ShareContentType
import com.talvedor.lushu.android.features.share.WeChatShareHost
import com.talvedor.lushu.android.features.terms.PurchaseTermsDialog
import com.talvedor.lushu.android.features.tripplans.TripPlanChecklistScreen
import com.talvedor.lushu.android.features.tripplans.TripPlanDayMapScreen
import com.talvedor.lushu.android.features.tripplans.TripPlanDayMapViewModel
import com.talvedor.lushu.android.features.tripplans.TripPlanDetailViewModel
import com.talvedor.lushu.android.features.tripplans.TripPlanListScreen
import com.talvedor.lushu.android.features.tripplans.TripPlanListViewModel
import com.talvedor.lushu.android.features.tripplans.TripPlanOverviewScreen
import com.talvedor.lushu.android.features.tripplans.TripPlanOverviewViewModel
import com.talvedor.lushu.android.features.tripplans.v4.Trip40CloudEditorHost
import com.talvedor.lushu.android.features.tripplans.v4.Trip40NewScreen
import com.talvedor.lushu.android.ui.components.InlineOfflineNotice
import com.talvedor.lushu.android.ui.components.OperationFeedbackCenter
import com.talvedor.lushu.android.ui.components.OperationFeedbackType
import com.talvedor.lushu.android.ui.components.PtlsBottomTabBar
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsTheme
import com.talvedor.lushu.android.ui.theme.appFontScaleOverride
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * The activity itself only ties lifecycle callbacks to analytics and startup setup; every screen
 * is composed by PtlsAppScaffold inside setContent.
 */
class MainActivity : ComponentActivity() {
    override fun onStart() {
        super.onStart()
        // Runs on every start, including the restart after a configuration change, while onStop
        // skips its background report in that case, so a rotation is not counted as leaving the
        // app.
        UsageAnalytics.foreground(this)
    }

    override fun onStop() {
        // isChangingConfigurations is true when the activity is stopped only to be recreated, for
        // example on rotation, so the background event is sent only for a real stop.
        if (!isChangingConfigurations) {
            UsageAnalytics.background(this)
        }
        super.onStop()
    }

    override fun attachBaseContext(newBase: Context) {
        // The override has to be applied right after super.attachBaseContext and before any
        // resource is read, because applyOverrideConfiguration on a ContextThemeWrapper throws
        // once resources have been accessed. appFontScaleOverride returns null when the system
        // font scale needs no change; the safe call then skips applyOverrideConfiguration.
        super.attachBaseContext(newBase)
        appFontScaleOverride(newBase.resources.configuration.fontScale)
            ?.let(::applyOverrideConfiguration)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge is turned on here only below API 35; on API 35 and above, apps that target
        // it are laid out edge to edge by the platform itself.
        if (Build.VERSION.SDK_INT < 35) {
            enableEdgeToEdge()
        }
        // Push pre-initialisation and the offline image loader install both run synchronously on
        // the main thread, before setContent composes the first screen.
        GetuiBootstrap.preInit(this)
        OfflinePackageImageLoaderInstaller.installIfNeeded(this)
        // 在 IO 线程清理离线包残留：登出后待删的包、中断的临时文件、孤立的包。
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The three cleanups run one after another and each returns false when it could
                // not finish. A false result is only logged, so the next cleanup still runs and
                // startup never waits on the result.
                if (!AccountScopedStores.finishPendingOfflineDeletion(applicationContext)) {
                    Log.w("OfflinePackageCleanup", "Signed-out package cleanup incomplete")
                }
                if (!OfflinePackageLifecycleLock.cleanupInterruptedTemps(applicationContext)) {
                    Log.w("OfflinePackageCleanup", "Interrupted temp cleanup incomplete")
                }
                if (!OfflinePackageLifecycleLock.cleanupOrphanedPackages(applicationContext)) {
                    Log.w("OfflinePackageCleanup", "Orphaned package cleanup incomplete")
                }
            } catch (expected: CancellationException) {
                // Cancellation is rethrown so lifecycleScope can stop the coroutine when the
                // activity is destroyed; kotlinx's CancellationException is an alias of this
                // class, so coroutine cancellation lands in this branch.
                throw expected
            } catch (expected: Exception) {
                // Every other exception ends all remaining cleanup steps and is logged by class
                // name only, without its message.
                Log.w(
                    "OfflinePackageCleanup",
                    "Interrupted temp cleanup failed: ${expected.javaClass.simpleName}",
                )
            }
        }
        // Theme, then a full-size surface with the page background, then the scaffold;
        // MainActivitySlots expresses the same nesting as composable values.
        setContent {
            PtlsTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = PtlsColors.pageBackground,
                ) {
                    PtlsAppScaffold()
                }
            }
        }
    }
}

/**
 * Opens the detail page of a newly created cloud trip and removes the creation screen from the
 * back stack, together with a wizard screen directly below it, so back from the detail skips both.
 * Example: stack main, tripPlanWizard, creation; the pop target is the wizard's id, popped
 * inclusively, leaving main, tripPlanDetail/id. With no current entry the pop target is null and
 * the detail is simply pushed on top.
 */
internal fun NavHostController.openCreatedCloudTrip(tripId: String) {
    // The destination ids must be read before navigate, because afterwards the current entry is
    // the new detail page.
    val creationDestinationId = currentBackStackEntry?.destination?.id
    val predecessor = previousBackStackEntry?.destination
    val popDestinationId = creationDestinationId?.let {
        tripPlanCreationPopDestination(
            creationDestinationId = it,
            previousDestinationId = predecessor?.id,
            previousRoute = predecessor?.route
        )
    }
    navigate("tripPlanDetail/$tripId") {
        if (popDestinationId != null) {
            popUpTo(popDestinationId) { inclusive = true }
        }
    }
}

// Fetches the update config; a check already in progress only records a manual request.
internal suspend fun checkAppUpdate(
    context: Context,
    initialRefreshReady: MutableState<Boolean>,
    checking: MutableState<Boolean>,
    requested: MutableState<Boolean>,
    config: MutableState<AppUpdateConfig?>,
    manual: Boolean
) {
    // Nothing is fetched until the initial refresh flag is set; PtlsAppScaffold copies the consent
    // state into it, so a manual check before consent returns without any feedback.
    if (!initialRefreshReady.value) return
    // checking is a single-flight guard. A manual tap while a check is running only sets
    // requested; the running check then shows its result as if it had been manual, and a second
    // fetch is never started.
    if (checking.value) {
        if (manual) requested.value = true
        return
    }
    checking.value = true
    try {
        // The fetch may suspend for a network round trip; checking stays true for that whole time.
        val result = AppUpdateService.fetch()
        // Any result other than Ready is treated exactly like a missing config.
        val loadedConfig = (result as? AppUpdateFetchResult.Ready)?.config
        // Read after the fetch returns, so a manual request that arrived while the fetch was in
        // flight still gets feedback from this check.
        val showResultFeedback = manual || requested.value
        // 219 is the version code of this build
        when {
            loadedConfig == null -> {
                if (showResultFeedback) {
                    OperationFeedbackCenter.show("暂时无法检查更新，请稍后重试", OperationFeedbackType.Error)
                }
            }
            !loadedConfig.hasUpdate(219) -> {
                if (showResultFeedback) {
                    OperationFeedbackCenter.show("已是最新版本", OperationFeedbackType.Success)
                }
            }
            showResultFeedback -> {
                // Setting config is what shows the update dialog: PtlsAppScaffold draws an
                // AlertDialog whenever this state is non-null.
                config.value = loadedConfig
            }
            loadedConfig.requiresUpdate(219) -> {
                config.value = loadedConfig
            }
            AppUpdatePromptStore.shouldAutoPrompt(context, loadedConfig.latestVersionCode) -> {
                config.value = loadedConfig
            }
        }
    } finally {
        // The finally block resets both flags even on failure or cancellation, so a later check
        // can start and a stale manual request does not give feedback on the next automatic check.
        checking.value = false
        requested.value = false
    }
}

private const val PUSH_BOOTSTRAP_TAG = "PushBootstrap"

/**
 * Stores the notification preference and brings the push client and the server-side binding in
 * line with it. Enabling: store, start through syncOptIn, then bind; a failed start rolls the
 * stored flag back. Disabling: store, unbind with the current token if it can be read, then sync.
 * A failed store returns before anything else is touched, with an error message.
 */
internal fun setPushOptIn(context: Context, enabled: Boolean) {
    if (!PushOptInStore.setEnabled(context, enabled)) {
        OperationFeedbackCenter.show("通知设置保存失败，请重试", OperationFeedbackType.Error)
        return
    }
    if (enabled) {
        if (!GetuiBootstrap.syncOptIn(context)) {
            // Roll back the stored preference when the push SDK cannot be started
            PushOptInStore.setEnabled(context, false)
            OperationFeedbackCenter.show("暂时无法开启消息通知，请稍后再试", OperationFeedbackType.Warning)
            return
        }
        // Binding happens only after the push client started, so it is never attempted when the
        // opt-in was rolled back.
        PushCidRegistrar.bindOnSignIn(context)
        return
    }
    // Reading the token may throw; the failure is logged by class name and unbinding goes ahead
    // with a null session.
    val session = runCatching { TokenStore.shared(context).readToken() }
    session.exceptionOrNull()?.let {
        Log.w(PUSH_BOOTSTRAP_TAG, "Session read unavailable: ${it.javaClass.simpleName}")
    }
    PushCidRegistrar.unbindOnSignOut(context, session.getOrNull())
    // The sync runs after the unbind. If it fails, the stored preference is already off, so only a
    // warning about the system notification permission is shown and nothing is rolled back.
    if (!GetuiBootstrap.syncOptIn(context)) {
        OperationFeedbackCenter.show("通知已关闭；请到系统设置里检查通知权限", OperationFeedbackType.Warning)
    }
}

// Rechecks a pending WeChat payment whenever the app comes back to the foreground.
private fun DisposableEffectScope.observeWeChatPayResume(
    owner: LifecycleOwner,
    model: WeChatPayViewModel
): DisposableEffectResult {
    // Only ON_RESUME triggers the recheck, which covers coming back to the app from the payment
    // app; other lifecycle events are ignored.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            model.recheckOnResume()
        }
    }
    owner.lifecycle.addObserver(observer)
    // onDispose removes the observer when the owner or the model key changes or the scaffold
    // leaves composition, so the lifecycle never keeps a reference to an old model.
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

// Composable destination body that builds the main tabs, or a blank box while not ready.
private fun NavGraphBuilder.ptlsAppScaffoldNavContent(
    authViewModel: AuthViewModel,
    homeViewModel: HomeViewModel,
    navController: NavHostController,
    giftViewModel: GiftViewModel,
    authState: State<AuthViewModel.UiState>,
    tabIndexState: MutableIntState,
    readyState: MutableState<Boolean>,
    expiredGuideState: MutableState<OfflineDownloadedRouteEntry.ExpiredWithoutGuide?>
) {
    // The main route reads readyState, which PtlsAppScaffold sets to true only after
    // restoreLegacySessionIfNeeded returns. Until then a blank box is shown and MainTabs is not
    // composed, so no tab starts loading before the session restore.
    composable("main") {
        val ready = readyState.value
        if (ready) {
            // Each callback maps to one navigation call; search, map overview and account pages
            // use launchSingleTop so repeated taps do not stack copies. An offline route whose
            // content expired only sets expiredGuideState, which PtlsAppScaffold shows as a
            // dialog. Road condition ids are URI-encoded because they form one path segment.
            // profileEdit carries the session identity at tap time, which profileEditRoute
            // compares with the live one. tabIndex carries a requested tab; onTabIndexConsumed
            // resets it to -1 so the request is applied once.
            MainTabs(
                authViewModel = authViewModel,
                homeViewModel = homeViewModel,
                onRouteClick = { id ->
                    navController.navigate("route/$id")
                },
                onRouteClickWithGuide = { expiredGuide ->
                    expiredGuideState.value = expiredGuide
                },
                onExploreSearch = {
                    navController.navigate("search") { launchSingleTop = true }
                },
                onExploreSearchSeason = { seasonId ->
                    navController.navigate("search?season=$seasonId")
                },
                onExploreMapOverview = {
                    navController.navigate("overviewMap") { launchSingleTop = true }
                },
                onOpenLogin = {
                    navController.navigateToLogin()
                },
                onOpenMembership = {
                    navController.navigate("membership") { launchSingleTop = true }
                },
                onOpenTripPlans = {
                    navController.navigate("tripPlans") { launchSingleTop = true }
                },
                onOpenMyRoutes = {
                    navController.navigate("myRoutes") { launchSingleTop = true }
                },
                onOpenOrders = {
                    navController.navigate("orders") { launchSingleTop = true }
                },
                onOpenReservations = {
                    navController.navigate("reservations") { launchSingleTop = true }
                },
                onGiftClaimHint = {
                    giftViewModel.clearClaim()
                    navController.navigate("giftClaim")
                },
                onGiftRedeemEntry = {
                    navController.navigate("annualGift") { launchSingleTop = true }
                },
                onPersonalRoadConditions = {
                    navController.navigate("roadConditions") { launchSingleTop = true }
                },
                onOpenRoadCondition = { rid ->
                    navController.navigate("roadCondition/${Uri.encode(rid)}")
                },
                onOpenRoadConditionReport = {
                    navController.navigate("roadConditionReport")
                },
                onOpenMyRoadReports = {
                    navController.navigate("myRoadReports")
                },
                onOpenProfileEdit = {
                    navController.navigate("profileEdit/${authState.value.sessionIdentity}")
                },
                onOpenHelp = { navController.navigate("help") },
                onOpenSettings = { navController.navigate("settings") },
                onOpenAccountDeletion = { navController.navigate("accountDelete") },
                onSignOut = { authViewModel.signOut() },
                onOpenWebPayload = { payload ->
                    navController.navigate(webRoute(payload))
                },
                onOpenActivityDetail = { id ->
                    navController.navigate("activityDetail/$id")
                },
                onOpenBenefitDetail = { id ->
                    navController.navigate("benefitDetail/$id")
                },
                onOpenBenefitRedemption = { redId ->
                    navController.navigate("benefitV2/$redId")
                },
                onOpenBenefitClaimHistory = {
                    navController.navigate("benefitClaims")
                },
                onOpenLegacyBenefits = {
                    navController.navigate("legacyBenefits")
                },
                onOpenBenefitDisplay = { redId ->
                    navController.navigate("benefitDisplay/$redId")
                },
                tabIndex = tabIndexState.intValue,
                onTabIndexConsumed = { tabIndexState.intValue = -1 }
            )
        } else {
            // 未就绪时显示空白占位
            Box(Modifier.fillMaxSize())
        }
    }

}

// Destination content for the high-resolution route map. An entry captured under an
// older session is not rendered; it launches recovery for the current session instead.
@Composable
private fun AnimatedContentScope.routeHighResolutionMapEntry(
    controller: NavHostController,
    state: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry
) {
    // Bundle.getInt returns 0 for an absent key, so only a missing bundle ends the composable
    // here; a zero id still goes on to the session check.
    val routeId = entry.arguments?.getInt("guideId") ?: return
    // The identity stored in the route is compared with the live one; routeSessionIsCurrent fails
    // on null, on the 0L default and on any mismatch.
    if (!routeSessionIsCurrent(
            capturedIdentity = entry.arguments?.getLong("sessionIdentity"),
            currentIdentity = state.value.sessionIdentity
        )
    ) {
        // Keyed on route and current session, so the redirect runs once per mismatch rather than
        // on every recomposition; navigateToGuide pops back to main before opening the route page,
        // taking this stale entry with it.
        LaunchedEffect(routeId, state.value.sessionIdentity) {
            controller.navigateToGuide(routeId)
        }
        return
    }
    // Rebuilds access state and the two decoded map URLs from the path arguments; a missing bundle
    // renders nothing.
    val route = entry.toAssetRouteInfo() ?: return
    val sessionIdentity = state.value.sessionIdentity
    // Keys hold route and session, so a new sign-in gets fresh view models instead of ones that
    // loaded the previous account's data; the map and text guide pages use different key prefixes
    // and so never share an asset view model.
    val mapViewModel: RouteAssetsViewModel = viewModel(key = "route-assets-map-$routeId-$sessionIdentity")
    val mapAnnotationViewModel: RouteMapAnnotationViewModel =
        viewModel(key = "route-map-annotations-$routeId-$sessionIdentity")
    // Callbacks are remembered per controller so the screen sees stable lambdas across
    // recompositions; the trailing Unit gives them type () -> Unit, since popBackStack returns a
    // Boolean.
    val backToRouteDetail = remember(controller) { { controller.popBackStack(); Unit } }
    val requestRecommendationLogin = remember(controller) { { controller.navigateToLogin(); Unit } }
    val navigateMembership = remember(controller) { { controller.navigate("membership"); Unit } }
    RouteHighResolutionMapScreen(
        routeId = routeId,
        route = route,
        viewModel = mapViewModel,
        mapAnnotationViewModel = mapAnnotationViewModel,
        onBack = backToRouteDetail,
        onRequestRecommendationLogin = requestRecommendationLogin,
        onOpenMembership = navigateMembership,
        title = entry.arguments?.getString("title").orEmpty()
    )
}

// Destination content for the route text guide, with the same session check as the map.
@Composable
private fun AnimatedContentScope.routeTextGuideEntry(
    controller: NavHostController,
    state: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry
) {
    val routeId = entry.arguments?.getInt("guideId") ?: return
    if (!routeSessionIsCurrent(
            capturedIdentity = entry.arguments?.getLong("sessionIdentity"),
            currentIdentity = state.value.sessionIdentity
        )
    ) {
        LaunchedEffect(routeId, state.value.sessionIdentity) {
            controller.navigateToGuide(routeId)
        }
        return
    }
    val route = entry.toAssetRouteInfo() ?: return
    val sessionIdentity = state.value.sessionIdentity
    // The key prefix differs from the map page, so both pages opened for one route each hold their
    // own RouteAssetsViewModel.
    val assetViewModel: RouteAssetsViewModel = viewModel(key = "route-assets-guide-$routeId-$sessionIdentity")
    val guideViewModel: TextGuideViewModel = viewModel(key = "text-guide-$routeId-$sessionIdentity")
    val backToRouteDetail = remember(controller) { { controller.popBackStack(); Unit } }
    val requestRecommendationLogin = remember(controller) { { controller.navigateToLogin(); Unit } }
    val navigateMembership = remember(controller) { { controller.navigate("membership"); Unit } }
    RouteTextGuideScreen(
        routeId = routeId,
        route = route,
        viewModel = assetViewModel,
        guideViewModel = guideViewModel,
        onBack = backToRouteDetail,
        onRequestRecommendationLogin = requestRecommendationLogin,
        onOpenMembership = navigateMembership
    )
}

/**
 * Turns the -1 default that the dayDetail route declares for absent counts into null; zero and
 * positive counts pass through. Example: freePoiCount=-1 gives null, 0 gives 0, 12 gives 12. A
 * missing bundle also gives null.
 */
private fun optionalCount(entry: NavBackStackEntry, key: String): Int? {
    val argument = entry.arguments ?: return null
    return argument.getInt(key).takeIf { it >= 0 }
}

// Empty or missing route values are sent as "_" so every path segment stays present.
private fun navigateToScheduleMap(
    navController: NavHostController,
    guideId: Int,
    mainJourneyId: String?,
    journeyId: String,
    dateId: String?,
    journeyType: Int,
    dayIndex: Int,
    isUserLoggedIn: Boolean,
    hasAnyRouteDayAccess: Boolean,
    firstDayFullPreview: Boolean,
    nativeRouteId: Int,
    dayTitle: String,
    mileageText: String,
    drivingDurationText: String,
    totalCount: Int,
    isDayUnlocked: Boolean,
    lockedDayIndices: List<Int>,
    holdLongPressAction: Boolean,
    identity: Long?,
) {
    // JourneyDayMapRoute and journeyDayDestination map '_' back to null, so both sides must keep
    // the same placeholder.
    val mainJourneyArg = mainJourneyId?.let(Uri::encode) ?: "_"
    val dateArg = dateId?.let(Uri::encode) ?: "_"
    // The path holds the ids, journey type, day index and three access flags; the query holds
    // display texts (blank ones as '_'), counts, locked days as a comma list, the play flag and
    // the session identity. Example: lockedDayIndices [2, 3] is joined to '2,3' and encoded as
    // 2%2C3, which parseDayIndices splits back to [2, 3]. The segment order must match the dayPath
    // template.
    navController.navigate(
        "scheduleMap/$guideId/$mainJourneyArg/${Uri.encode(journeyId)}/$dateArg/" +
            "$journeyType/$dayIndex/" +
            "$isUserLoggedIn/$hasAnyRouteDayAccess/$firstDayFullPreview?" +
            "nativeRouteId=$nativeRouteId&dayTitle=${Uri.encode(dayTitle.ifBlank { "_" })}" +
            "&mileageText=${Uri.encode(mileageText.ifBlank { "_" })}" +
            "&drivingDurationText=${Uri.encode(drivingDurationText.ifBlank { "_" })}" +
            "&totalCount=$totalCount&dayUnlocked=$isDayUnlocked" +
            "&lockedDays=${Uri.encode(lockedDayIndices.joinToString(","))}" +
            "&playUnit=$holdLongPressAction&sessionIdentity=$identity",
    )
}

/**
 * Destination content of scheduleMap: checks the entry's session, reads every argument back from
 * its route form and shows the day map with navigation callbacks.
 */
@Composable
private fun AnimatedContentScope.JourneyDayMapRoute(
    navController: NavHostController,
    authUiState: State<AuthViewModel.UiState>,
    backStackEntry: NavBackStackEntry,
) {
    val entryGuideId = backStackEntry.arguments?.getInt("guideId") ?: return
    val entryIdentity = backStackEntry.arguments?.getLong("sessionIdentity")
    val currentIdentity = authUiState.value.sessionIdentity
    if (!routeSessionIsCurrent(entryIdentity, currentIdentity)) {
        // The entry belongs to another session, so leave the schedule map for the guide.
        LaunchedEffect(entryGuideId, currentIdentity) {
            navController.navigateToGuide(entryGuideId)
        }
        return
    }
    // '_' marks a missing optional id and is turned back into null here.
    val mainJourneyId = backStackEntry.arguments?.getString("mainJourneyId")?.takeUnless { it == "_" }
    val journeyId = backStackEntry.arguments?.getString("journeyId") ?: return
    val dateId = backStackEntry.arguments?.getString("dateId")?.takeUnless { it == "_" }
    val dayIndex = backStackEntry.arguments?.getInt("dayIndex") ?: return
    // The fallbacks after ?: apply only when the whole bundle is missing; with a bundle present,
    // absent query values take the defaults declared in dayArgs, for example totalCount 0 rather
    // than 1.
    val journeyType = backStackEntry.arguments?.getInt("journeyType") ?: 1
    val isUserLoggedIn = backStackEntry.arguments?.getBoolean("isSignedIn") ?: false
    val hasAnyRouteDayAccess = backStackEntry.arguments?.getBoolean("hasRouteAccess") ?: false
    val firstDayFullPreview = backStackEntry.arguments?.getBoolean("firstDayFullPreview") ?: false
    val isDayUnlocked = backStackEntry.arguments?.getBoolean("dayUnlocked") ?: false
    // A missing list or the '_' placeholder gives an empty list of locked days.
    val lockedDayIndices = parseDayIndices(backStackEntry.arguments?.getString("lockedDays"))
    val nativeRouteId = backStackEntry.arguments?.getInt("nativeRouteId") ?: 0
    val dayTitle = backStackEntry.arguments?.getString("dayTitle")?.takeUnless { it == "_" }.orEmpty()
    val mileageText = backStackEntry.arguments?.getString("mileageText")?.takeUnless { it == "_" }.orEmpty()
    val drivingDurationText = backStackEntry.arguments
        ?.getString("drivingDurationText")
        ?.takeUnless { it == "_" }
        .orEmpty()
    val totalCount = backStackEntry.arguments?.getInt("totalCount") ?: 1
    val holdLongPressAction = backStackEntry.arguments?.getBoolean("playUnit") ?: false
    // The map model key has journey id and the three access flags but no day index, so moving
    // between days of one journey with the same access reuses it; the metrics key adds native
    // route id and day index, giving one per day.
    val mapViewModel = viewModel<JourneyDayMapViewModel>(
        key =
            "schedule-$journeyId-$isUserLoggedIn-" +
            "$hasAnyRouteDayAccess-$firstDayFullPreview",
    )
    val metricsViewModel = viewModel<JourneyDayMetricsViewModel>(
        key =
            "schedule-metrics-$nativeRouteId-$journeyId-$dayIndex-" +
            "$isUserLoggedIn-$hasAnyRouteDayAccess-$firstDayFullPreview",
    )
    val backAction = remember(navController) { { navController.popBackStack(); Unit } }
    // The POI route gets nativeRouteId only when it is positive; the poiDetail route declares 0 as
    // its default and reads any non-positive value as absent.
    val poiDetailAction = remember(navController, entryGuideId, nativeRouteId) {
        { pointId: String ->
            navController.navigate(
                "poiDetail/${Uri.encode(pointId)}?guideId=$entryGuideId" +
                    if (nativeRouteId > 0) "&nativeRouteId=$nativeRouteId" else "",
            )
            Unit
        }
    }
    // Both actions read the sign-in flag captured in the route, not the live auth state, so a
    // signed-out captured flag sends the user to login.
    val navigateMembership = remember(navController, isUserLoggedIn) {
        { navController.navigate(if (isUserLoggedIn) "membership" else "login") { launchSingleTop = true } }
    }
    val navigateRoadCondition = remember(navController, isUserLoggedIn) {
        {
            navController.navigate(
                if (isUserLoggedIn) "roadConditionReport" else "login",
            ) { launchSingleTop = true }
        }
    }

    JourneyDayMapScreen(
        guideId = entryGuideId,
        nativeRouteId = nativeRouteId,
        mainJourneyId = mainJourneyId,
        journeyId = journeyId,
        dateId = dateId,
        dayIndex = dayIndex,
        dayTitle = dayTitle,
        mileageText = mileageText,
        drivingDurationText = drivingDurationText,
        journeyType = journeyType,
        isUserLoggedIn = isUserLoggedIn,
        hasAnyRouteDayAccess = hasAnyRouteDayAccess,
        isDayUnlocked = isDayUnlocked,
        lockedDayIndices = lockedDayIndices,
        firstDayFullPreview = firstDayFullPreview,
        totalCount = totalCount,
        mapViewModel = mapViewModel,
        metricsViewModel = metricsViewModel,
        onBack = backAction,
        onNavigateToPoiDetail = poiDetailAction,
        onNavigateToMemberships = navigateMembership,
        onOpenRoadCondition = navigateRoadCondition,
        holdLongPressAction = holdLongPressAction,
    )
}

/**
 * Signed-out users go to login instead; the title is URI-encoded into the query and read back by
 * PoiCommentRoute, with an empty string when absent.
 */
private fun openPoiComment(
    navController: NavHostController,
    pointId: String,
    authUiState: State<AuthViewModel.UiState>,
    title: String,
) {
    navController.navigate(
        if (authUiState.value.isSignedIn) {
            "poiComment/${Uri.encode(pointId)}?title=${Uri.encode(title)}"
        } else {
            "login"
        },
    ) { launchSingleTop = true }
}

@Composable
private fun AnimatedContentScope.PoiCommentRoute(
    navController: NavHostController,
    authViewModel: AuthViewModel,
    authUiState: State<AuthViewModel.UiState>,
    backStackEntry: NavBackStackEntry,
) {
    // Without a point id nothing is shown; the title query defaults to null and becomes an empty
    // string.
    val pointId = backStackEntry.arguments?.getString("pointId") ?: return
    val title = backStackEntry.arguments?.getString("title").orEmpty()
    val identity = authUiState.value.sessionIdentity
    // The session identity in the key gives a new comment model when the session changes while
    // this entry is alive.
    val viewModel = viewModel<PoiCommentViewModel>(
        key = "poi-comment-$pointId-$identity",
    )
    val backRoute =
        remember(navController) { { navController.popBackStack(); Unit } }
    // The receipt is only handed back while the session that opened the screen is still current.
    val confirmRoute = remember(authViewModel, identity, navController, viewModel) {
        {
            // The live state of authViewModel is read at tap time rather than the value captured
            // at composition, so a session change while writing blocks the receipt and the screen
            // stays open.
            if (authViewModel.uiState.value.sessionIdentity == identity) {
                // The session identity is written to the previous entry before the text. The
                // poiDetail page collects the text key and passes the stored session alongside it
                // to syncPoiCommentReceipt.
                navController.previousBackStackEntry?.savedStateHandle?.set(
                    "poi_comment_receipt_session",
                    identity,
                )
                navController.previousBackStackEntry?.savedStateHandle?.set(
                    "poi_comment_receipt",
                    viewModel.state.value.content.trim(),
                )
                // Popping happens only after both values are in place, so the POI page can read
                // them as soon as it is shown again.
                navController.popBackStack()
            }
            Unit
        }
    }
    PoiCommentScreen(pointId, title, viewModel, backRoute, confirmRoute)
}

// Replaces the current destination with the partner benefit reservation screen.
private fun navigateToReservation(
    controller: NavHostController,
    entry: NavBackStackEntry,
    applyId: String,
    checkout: Boolean
) {
    // The kind segment is fixed to PARTNER_BENEFIT, which ReservationCommerceDestination parses
    // with ReservationKind.fromWireValue. The signup entry is popped inclusively, so back from the
    // reservation returns to the page before the signup, and launchSingleTop avoids a duplicate
    // reservation page.
    controller.navigate("reservation/PARTNER_BENEFIT/${Uri.encode(applyId)}?checkout=${checkout}") {
        popUpTo(entry.destination.id) {
            inclusive = true
        }
        launchSingleTop = true
    }
}
/**
 * Destination content of benefitDetail/{id}: combines benefit, annual gift quota and hotel booking
 * state into the labels and actions of BenefitDetailScreen and hosts the booking overlay.
 */
@Composable
internal fun benefitDetailContent(
    entry: NavBackStackEntry,
    navController: NavHostController,
    authState: State<AuthViewModel.UiState>,
    commerceViewModel: CommerceViewModel,
    benefitViewModel: BenefitViewModel,
    giftViewModel: GiftViewModel,
    benefitState: State<BenefitUiState>,
    weChatPayViewModel: WeChatPayViewModel,
    enabledState: State<Boolean>,
    context: Context
) {
    // Nothing is rendered when the entry has no arguments.
    entry.arguments?.let { args ->
        val id = args.getInt("id")
        // One booking view model per signed-in session.
        val hzViewModel = viewModel<HzBookingViewModel>(key = "benefit-hz-${authState.value.sessionIdentity}")
        // Booking state drives the label, message and busy flag below.
        val hzState = hzViewModel.uiState.collectAsState()
        val annualState = giftViewModel.annualState.collectAsState()
        // Restarts when the id, the benefit's method or its eligibility changes, refreshing the
        // booking status and the annual gift data each time; the gift quota decides the route gift
        // label and target below.
        LaunchedEffect(
            id,
            benefitState.value.product?.policy?.method,
            benefitState.value.eligibility?.eligible
        ) {
            hzBookingSessionEffect(
                benefitId = id,
                giftViewModel = giftViewModel,
                hzViewModel = hzViewModel,
                benefitState = benefitState
            )
        }
        BenefitDetailScreen(
            benefitId = id,
            controller = benefitViewModel.controller,
            commerceController = commerceViewModel.controller,
            onBack = remember(navController) { { navController.popBackStack(); Unit } },
            onLogin = remember(navController) { { navController.navigateToLogin(); Unit } },
            onMembership = remember(navController) { { navController.navigate("membership"); Unit } },
            onOpenMethod = remember(
                navController, annualState, hzViewModel, benefitState
            ) {
                { method: BenefitMethod ->
                    if (method == BenefitMethod.ROUTE_GIFT) {
                        // A route gift opens the history once the yearly quota is used up
                        // (totalRemaining == 0); with quota left, or while the quota is not loaded
                        // yet (null), it opens the annual gift page.
                        navController.navigate(
                            if (annualState.value.quota?.totalRemaining == 0) {
                                "giftHistory"
                            } else {
                                "annualGift"
                            }
                        )
                    } else {
                        // Other methods trigger hotel booking with two flags: the first is true
                        // only when eligibility is known and positive, the second tells whether
                        // eligibility has loaded at all.
                        hzViewModel.trigger(
                            benefitState.value.eligibility?.eligible == true,
                            benefitState.value.eligibility != null
                        )
                    }
                    Unit
                }
            },
            onOpenClaims = remember(navController) {
                { navController.navigate("benefitClaims") }
            },
            onOpenOrders = remember(navController) {
                { orderId: String -> navController.navigate("benefitOrder/$orderId") }
            },
            onPayOrder = remember(context, weChatPayViewModel) {
                { orderId: String ->
                    if (WeChatPayService.isAvailable(context)) {
                        // Payment starts only when the payment app is installed; otherwise an
                        // error message is shown and the order is left as it is.
                        weChatPayViewModel.purchaseBenefitOrder(orderId)
                    } else {
                        OperationFeedbackCenter.show(
                            "没有检测到微信，请先安装微信再支付",
                            OperationFeedbackType.Error
                        )
                    }
                    Unit
                }
            },
            enabled = enabledState.value,
            methodLabel = when (benefitState.value.product?.policy?.method) {
                // For the hotel method the label follows booking state in priority order: loading,
                // failed activation, confirmed open, else the default claim label. Every other
                // method gets the gift labels, which again depend on whether the quota is used up.
                BenefitMethod.HUAZHU -> when {
                    hzState.value.isLoading -> "正在确认开通结果"
                    hzState.value.activationFailed -> "再试一次"
                    hzState.value.confirmedOpen -> "去订房"
                    else -> "立即领取"
                }
                else -> if (annualState.value.quota?.totalRemaining == 0) "查看赠送记录" else "去赠送"
            },
            methodMessage = when (benefitState.value.product?.policy?.method) {
                // The route gift message shows the remaining count, or no message while the quota
                // is unknown; other methods show a message only once booking is confirmed open.
                BenefitMethod.ROUTE_GIFT -> annualState.value.quota?.let { quota ->
                    "今年还能送 ${quota.totalRemaining} 条"
                }
                else -> if (hzState.value.confirmedOpen) "已开通，可以反复订房" else null
            },
            methodBusy = hzState.value.isLoading ||
                (benefitState.value.product?.policy?.method == BenefitMethod.ROUTE_GIFT &&
                    annualState.value.isLoading),
            onOpenClaim = remember(navController) {
                { claimId: String -> navController.navigate("benefitClaim/$claimId") }
            }
        )
        // Composed after the detail screen so the booking overlay sits above it; web targets it
        // asks for go through webRoute.
        HzBookingHost(
            viewModel = hzViewModel,
            onOpenWeb = remember(navController) {
                { url: String -> navController.navigate(webRoute(url)) }
            }
        )
    }
}

/**
 * Refreshes the existing booking status, then loads the annual gift data; it runs in the
 * LaunchedEffect of benefitDetailContent, so a change of id, method or eligibility starts it
 * again.
 */
private suspend fun hzBookingSessionEffect(
    benefitId: Int,
    giftViewModel: GiftViewModel,
    hzViewModel: HzBookingViewModel,
    benefitState: State<BenefitUiState>
) {
    hzViewModel.refreshExistingStatus()
    giftViewModel.loadAnnual()
}

/**
 * Registers benefitRecords, the order list (isClaims false). Signed-out users are redirected to
 * login from an effect rather than during composition, and nothing else is rendered.
 */
private fun NavGraphBuilder.BenefitRecordsNavEntry(navController: NavHostController, benefitViewModel: BenefitViewModel, selectedTabIndex: MutableIntState, authState: State<AuthViewModel.UiState>) {
    composable("benefitRecords") { backStackEntry ->
        if (!authState.value.isSignedIn) {
            LaunchedEffect(Unit) { redirectToLogin(navController) }
            return@composable
        }
        // Selecting an item opens its order; a fresh purchase opens the same order with
        // primary=true; a claimed benefit returns to main on tab 2 through benefitScreenPop.
        BenefitRecordsScreen(
            controller = benefitViewModel.controller,
            isClaims = false,
            onBack = remember(navController) { { navController.popBackStack() } },
            onBenefitSelected = remember(navController) { { orderId -> navController.navigate("benefitOrder/$orderId") } },
            onBenefitClaimed = remember(selectedTabIndex, navController) { { benefitScreenPop(navController, selectedTabIndex) } },
            onNavigateToLegacyOrders = remember(navController) { { navController.navigate("legacyBenefitOrders") } },
            onBenefitOrderPurchased = remember(navController) { { orderId -> navController.navigate("benefitOrder/$orderId?primary=true") } }
        )
    }
}

// Switches the main screen to tab 2 and returns to it.
private fun benefitScreenPop(navController: NavHostController, selectedTabIndex: MutableIntState) {
    // The tab is set before popping; once main is shown, MainTabs applies any value in 0..3
    // through its LaunchedEffect on tabIndex and then resets it to -1.
    selectedTabIndex.intValue = 2
    navController.popBackStack("main", inclusive = false, saveState = false)
}

/**
 * Same screen as benefitRecords with isClaims true: items open benefitClaim pages, and the legacy
 * entry goes to reservations rather than legacyBenefitOrders.
 */
private fun NavGraphBuilder.BenefitClaimsNavEntry(navController: NavHostController, benefitViewModel: BenefitViewModel, selectedTabIndex: MutableIntState, authState: State<AuthViewModel.UiState>) {
    composable("benefitClaims") { backStackEntry ->
        if (!authState.value.isSignedIn) {
            LaunchedEffect(Unit) { redirectToLogin(navController) }
            return@composable
        }
        BenefitRecordsScreen(
            controller = benefitViewModel.controller,
            isClaims = true,
            onBack = remember(navController) { { navController.popBackStack() } },
            onBenefitSelected = remember(navController) { { benefitId -> navController.navigate("benefitClaim/$benefitId") } },
            onBenefitClaimed = remember(selectedTabIndex, navController) { { benefitScreenPop(navController, selectedTabIndex) } },
            onNavigateToLegacyOrders = remember(navController) { { navController.navigate("reservations") } },
            onBenefitOrderPurchased = remember(navController) { { benefitId -> navController.navigate("benefitClaim/$benefitId?primary=true") } }
        )
    }
}

/**
 * primary defaults to false; comparing getBoolean with true also treats a missing bundle as false.
 */
private fun NavGraphBuilder.BenefitClaimNavEntry(navController: NavHostController, benefitViewModel: BenefitViewModel, authState: State<AuthViewModel.UiState>) {
    composable(
        route = "benefitClaim/{id}?primary={primary}",
        arguments = listOf(
            navArgument("id") { type = NavType.StringType },
            navArgument("primary") { type = NavType.BoolType; defaultValue = false }
        )
    ) { backStackEntry ->
        if (!authState.value.isSignedIn) {
            LaunchedEffect(Unit) { redirectToLogin(navController) }
            return@composable
        }
        val benefitId = backStackEntry.arguments?.getString("id") ?: return@composable
        BenefitClaimScreen(
            benefitId = benefitId,
            controller = benefitViewModel.controller,
            onBack = remember(navController) { { navController.popBackStack() } },
            onNavigateToV2 = remember(navController) { { tourId -> navController.navigate("benefitV2/$tourId") } },
            isPrimary = backStackEntry.arguments?.getBoolean("primary") == true
        )
    }
}

/**
 * isWeChatPayPending is the isCreatingOrder state from PtlsAppScaffold, read here as a value so
 * the screen recomposes when it flips. onRefreshPayResult reuses recheckOnResume for a manual
 * payment check.
 */
private fun NavGraphBuilder.BenefitOrderNavEntry(navController: NavHostController, benefitViewModel: BenefitViewModel, context: Context, weChatPayViewModel: WeChatPayViewModel, authState: State<AuthViewModel.UiState>, isWeChatPayPending: State<Boolean>) {
    composable(
        route = "benefitOrder/{orderId}?primary={primary}",
        arguments = listOf(
            navArgument("orderId") { type = NavType.StringType },
            navArgument("primary") { type = NavType.BoolType; defaultValue = false }
        )
    ) { backStackEntry ->
        if (!authState.value.isSignedIn) {
            LaunchedEffect(Unit) { redirectToLogin(navController) }
            return@composable
        }
        val orderId = backStackEntry.arguments?.getString("orderId") ?: return@composable
        BenefitOrderScreen(
            orderId = orderId,
            controller = benefitViewModel.controller,
            onBack = remember(navController) { { navController.popBackStack() } },
            onPay = remember(context, weChatPayViewModel) {
                { readyOrderId ->
                    if (WeChatPayService.isAvailable(context)) {
                        // Only starts when the payment app is installed; otherwise the same error
                        // message as on the detail page is shown.
                        weChatPayViewModel.purchaseBenefitOrder(readyOrderId)
                    } else {
                        OperationFeedbackCenter.show(
                            "没有检测到微信，请先安装微信再支付",
                            OperationFeedbackType.Error
                        )
                    }
                }
            },
            onNavigateToV2 = remember(navController) { { benefitId -> navController.navigate("benefitV2/$benefitId") } },
            onRefreshPayResult = remember(weChatPayViewModel) { { weChatPayViewModel.recheckOnResume() } },
            isWeChatPayPending = isWeChatPayPending.value,
            isPrimary = backStackEntry.arguments?.getBoolean("primary") == true
        )
    }
}

/**
 * The success page is shown only while benefit state holds this exact order with a SUCCESS payment
 * outcome; in any other state the entry replaces itself with the order page for the same id.
 */
@Composable
private fun AnimatedContentScope.benefitSuccessRoute(nav: NavHostController, mainScreenIndex: MutableIntState, benefitUi: State<BenefitUiState>, entry: NavBackStackEntry) {
        val orderId = entry.arguments?.getString("orderId") ?: return
        val success = benefitUi.value.order?.takeIf { it.id == orderId && benefitUi.value.payment == BenefitPaymentOutcome.SUCCESS }
        if (success == null) {
            // No successful payment for this order in state: leave for the order page instead.
            LaunchedEffect(orderId) { nav.orderMissingRedirect(orderId, entry) }
            return
        }
        // Opening prizes sets tab 2 before popping to main, so the tabs switch to the benefit
        // catalog; opening details replaces this entry with the order page.
        BenefitSuccessScreen(
            order = success,
            products = benefitUi.value.products,
            onOpenDetail = { nav.navigate("benefitOrder/$orderId") { popUpTo(entry.destination.id) { inclusive = true } } },
            onOpenPrizes = { mainScreenIndex.intValue = 2; nav.popBackStack("main", inclusive = false) },
            onOpenBenefit = { pointsId -> nav.navigate("benefitV2/$pointsId") },
        )
    }
    
@Composable
private fun AnimatedContentScope.commercePurchaseRoute(nav: NavHostController, commerce: CommerceViewModel, authUi: State<AuthViewModel.UiState>, entry: NavBackStackEntry) {
        if (!authUi.value.isSignedIn) {
            LaunchedEffect(Unit) { nav.commerceSignInRedirect() }
            return
        }
        // Bundle.getLong returns 0 for an absent key, which then fails the range check and shows
        // the error text.
        val id = entry.arguments?.getLong("id") ?: return
        // The product id has to be positive and fit in an Int.
        if (id !in 1L..Int.MAX_VALUE.toLong()) {
            Text("商品信息有误，请返回重试")
            return
        }
        // After an order is created, the purchase page is replaced by the order page, so back does
        // not return to a finished purchase form; the address book opens in select mode.
        CommercePurchaseScreen(
            productId = id.toInt(),
            controller = commerce.controller,
            onBack = { nav.popBackStack() },
            onOrders = { nav.navigate("commerceOrders") },
            onAddresses = { nav.navigate("commerceAddresses?select=true") },
            onCreated = { orderId ->
                nav.navigate("commerceOrder/$orderId") {
                    popUpTo(entry.destination.id) { inclusive = true }
                    launchSingleTop = true
                }
            },
            onLegalLink = { url ->
                nav.navigate(webRoute(url))
            },
        )
}
    
@Composable
private fun AnimatedContentScope.commerceOrdersRoute(nav: NavHostController, commerce: CommerceViewModel, authUi: State<AuthViewModel.UiState>, entry: NavBackStackEntry) {
        // Signed-out users are sent to login through an effect keyed on Unit, issued once while
        // this entry is composed.
        if (!authUi.value.isSignedIn) {
            LaunchedEffect(Unit) { nav.commerceOrdersSignInRedirect() }
            return
        }
        CommerceOrdersScreen(
            controller = commerce.controller,
            onBack = { nav.popBackStack() },
            onOrder = { orderId -> nav.navigate("commerceOrder/$orderId") },
            onAddresses = { nav.navigate("commerceAddresses") },
        )
    }
    
/**
 * Pops the protected page first so back from login does not return to it, then opens login; unlike
 * navigateToLogin it sets no launchSingleTop.
 */
private fun NavHostController.commerceSignInRedirect() {
    popBackStack()
    navigate("login")
}

/**
 * Same two steps as commerceSignInRedirect, used by the commerce orders list.
 */
private fun NavHostController.commerceOrdersSignInRedirect() {
    popBackStack()
    navigate("login")
}

/**
 * Replaces the success entry with the order page for the same id.
 */
private fun NavHostController.orderMissingRedirect(orderId: String, entry: NavBackStackEntry) {
    navigate("benefitOrder/$orderId") { popUpTo(entry.destination.id) { inclusive = true } }
}

@Composable
internal fun tripNewDestination(controller: NavHostController,state: State<AuthViewModel.UiState>,animatedScope: AnimatedContentScope,backStackEntry: NavBackStackEntry
) {
    // Signed-out users are sent to login from an effect keyed on Unit, so the redirect is issued
    // once while this entry stays composed.
    if (!state.value.isSignedIn) {
        LaunchedEffect(Unit) { redirectToLogin(controller) }
        return
    }
    // 登录身份变化时重建页面。
    key(state.value.sessionIdentity) { Trip40NewScreen(onBack = { controller.popBackStack() },
        onUnlock = { route -> controller.navigate("route/$route") },
        onEditIndependently = { controller.navigate("membership") },
        onOpenCreatedTrip = { tripId -> controller.openCreatedCloudTrip(tripId) },
        onLogin = { controller.navigateToLogin() },
    ) }
}

@Composable
internal fun myRoutesDestination(controller: NavHostController,giftViewModel: GiftViewModel,state: State<AuthViewModel.UiState>,animatedScope: AnimatedContentScope,backStackEntry: NavBackStackEntry
) {
    // 每次重新登录都使用新的页面 key 创建 ViewModel，避免旧账号缓存读到新登录态。
    val myRoutesSessionKey = "my-routes-${state.value.sessionIdentity}"
    val myRoutesViewModel: MyRoutesViewModel = viewModel(key = myRoutesSessionKey)
    // Claiming a gift first clears any claim state in the shared GiftViewModel, so the claim page
    // does not start from an earlier result.
    MyRoutesScreen(viewModel = myRoutesViewModel,onBack = { controller.popBackStack() },onOpenRoute = { id -> controller.navigate("route/$id") },onOpenSearch = { controller.navigate("search") },onOpenAnnualGift = { controller.navigate("annualGift") },onOpenClaimGift = {
            giftViewModel.clearClaim()
            controller.navigate("giftClaim")
        },
        onOpenMembership = { controller.navigate("membership") { launchSingleTop = true } },
    )
}

/**
 * Renders nothing until the shared GiftViewModel is bound to a session, and nothing while that
 * binding differs from the current auth session; PtlsAppScaffold rebinds it on every session
 * change, so the page appears once the binding catches up.
 */
@Composable
internal fun annualGiftDestination(controller: NavHostController,giftViewModel: GiftViewModel,activeGiftIdentity: State<Long?>,state: State<AuthViewModel.UiState>,animatedScope: AnimatedContentScope,backStackEntry: NavBackStackEntry
) {
    val activeIdentity = activeGiftIdentity.value ?: return
    val currentIdentity = state.value.sessionIdentity
    if (activeIdentity != currentIdentity) return
    // Starting a gift clears the selected route first, so route selection opens empty.
    AnnualGiftScreen(viewModel = giftViewModel,onBack = { controller.popBackStack() },onStartGift = {
            giftViewModel.clearSelectedRoute()
            controller.navigate("giftRoutes")
        },
        onViewRecords = { controller.navigate("giftHistory") },
    )
}

@Composable
internal fun giftRouteSelectionDestination(controller: NavHostController,giftViewModel: GiftViewModel,activeGiftIdentity: State<Long?>,state: State<AuthViewModel.UiState>,animatedScope: AnimatedContentScope,backStackEntry: NavBackStackEntry
) {
    val activeIdentity = activeGiftIdentity.value ?: return
    val currentIdentity = state.value.sessionIdentity
    if (activeIdentity != currentIdentity) return
    // Same session guard as the annual gift page; continuing opens the confirmation page.
    GiftRouteSelectionScreen(viewModel = giftViewModel,onBack = { controller.popBackStack() },onContinue = { controller.navigate("giftConfirm") },
    )
}

@Composable
internal fun giftConfirmationDestination(controller: NavHostController,giftViewModel: GiftViewModel,activeGiftIdentity: State<Long?>,state: State<AuthViewModel.UiState>,animatedScope: AnimatedContentScope,backStackEntry: NavBackStackEntry
) {
    val activeIdentity = activeGiftIdentity.value ?: return
    val currentIdentity = state.value.sessionIdentity
    if (activeIdentity != currentIdentity) return
    // After a gift is created, the create result is cleared and the record page opens with
    // everything above annualGift popped while annualGift stays, so back from the record returns
    // to the annual gift page. Gift ids are URI-encoded as a path segment.
    GiftConfirmationScreen(viewModel = giftViewModel,onBack = { controller.popBackStack() },onOpenShare = { controller.navigate("giftShare") },onOpenCreatedGift = { giftId ->
            giftViewModel.clearCreateResult()
            controller.navigate("giftRecord/${Uri.encode(giftId)}") {
                popUpTo("annualGift") { inclusive = false }
            }
        },
    )
}

// Gifting and claim routes of the navigation graph. Each route shows its screen only while the
// active session id matches the session identity of the current auth state.

// ── Gift share ────────────────────────────────────────────────────────────────────────────────────
@Composable
private fun giftShareRoute(
    viewModel: GiftViewModel,
    controller: NavHostController,
    context: Context,
    activeSessionId: State<Long?>,
    auth: State<AuthViewModel.UiState>,
) {
    // A null binding never equals the current Long identity, so nothing renders before the gift
    // model is bound.
    if (activeSessionId.value != auth.value.sessionIdentity) return
    // Done clears the create result and returns to annualGift, dropping the confirm and share
    // pages.
    val onDone = remember(viewModel, controller) {
        {
            viewModel.clearCreateResult()
            controller.popBackStack("annualGift", inclusive = false)
            Unit
        }
    }
    // Sharing goes through the system share sheet; copying returns whether the token reached the
    // clipboard.
    val onShare: (GiftSharePayload) -> Unit = remember(context) {
        { payload -> shareGift(context, payload) }
    }
    val onCopyToken: (String) -> Boolean = remember(context) {
        { claimToken -> copyGiftClaimToken(context, claimToken) }
    }
    // Opening the record from the share page pops back to annualGift first, as the confirmation
    // page does.
    val onOpenRecord = remember(viewModel, controller) {
        { giftId: String ->
            viewModel.clearCreateResult()
            controller.navigate("giftRecord/${Uri.encode(giftId)}") {
                popUpTo("annualGift") { inclusive = false }
            }
            Unit
        }
    }
    GiftShareScreen(viewModel, onDone, onShare, onCopyToken, onOpenRecord)
}

// ── Gift history ──────────────────────────────────────────────────────────────────────────────────
@Composable
private fun giftHistoryRoute(
    viewModel: GiftViewModel,
    controller: NavHostController,
    activeSessionId: State<Long?>,
    auth: State<AuthViewModel.UiState>,
) {
    if (activeSessionId.value != auth.value.sessionIdentity) return
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    // Records opened from the history are pushed on top of it, so back returns to the list.
    val onOpenRecord = remember(controller) {
        { giftId: String ->
            controller.navigate("giftRecord/${Uri.encode(giftId)}")
            Unit
        }
    }
    GiftHistoryScreen(viewModel, onBack, onOpenRecord)
}

// ── Gift record detail ────────────────────────────────────────────────────────────────────────────
@Composable
private fun giftRecordDetailRoute(
    viewModel: GiftViewModel,
    controller: NavHostController,
    activeSessionId: State<Long?>,
    auth: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    if (activeSessionId.value != auth.value.sessionIdentity) return
    // The gift id was URI-encoded by the caller; Navigation decodes path arguments before they
    // reach the bundle.
    val giftId = entry.arguments?.getString("giftId") ?: return
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    GiftRecordDetailScreen(viewModel, giftId, onBack)
}

// ── Gift claim ────────────────────────────────────────────────────────────────────────────────────
@Composable
private fun giftClaimRoute(
    authViewModel: AuthViewModel,
    viewModel: GiftViewModel,
    controller: NavHostController,
    activeSessionId: State<Long?>,
    auth: State<AuthViewModel.UiState>,
) {
    if (activeSessionId.value != auth.value.sessionIdentity) return
    // The auth state is collected here again to read the sign-in flag and phone number.
    val authUi = authViewModel.uiState.collectAsState()
    val isSignedIn = authUi.value.isSignedIn
    // A phone in the expected 11-digit form is masked; anything else gives a generic account
    // label.
    val maskedPhone = authUi.value.phone.let(::maskedAccount)
    // Dismissing clears the claim state before popping, so the next claim starts clean.
    val onDismiss = remember(viewModel, controller) {
        {
            viewModel.clearClaim()
            controller.popBackStack()
            Unit
        }
    }
    val onLogin = remember(controller) { { controller.navigateToLogin(); Unit } }
    val onResult = remember(controller) { { controller.navigate("giftClaimResult") } }
    val onMyRoutes = remember(viewModel, controller) {
        {
            viewModel.clearClaim()
            // Opening my routes pops the claim page inclusively, taking the result page above it
            // as well.
            controller.navigate("myRoutes") { popUpTo("giftClaim") { inclusive = true } }
            Unit
        }
    }
    GiftClaimScreen(viewModel, isSignedIn, maskedPhone, onDismiss, onLogin, onResult, onMyRoutes)
}

@Composable
private fun giftClaimResultRoute(
    viewModel: GiftViewModel,
    controller: NavHostController,
    activeSessionId: State<Long?>,
    auth: State<AuthViewModel.UiState>,
) {
    if (activeSessionId.value != auth.value.sessionIdentity) return
    // Each exit clears the claim state and pops giftClaim inclusively, which also removes this
    // result page, so back from the route or the trip plan does not return into the finished
    // claim.
    val onOpenRoute = remember(viewModel, controller) {
        { routeId: Int ->
            viewModel.clearClaim()
            controller.navigate("route/$routeId") {
                popUpTo("giftClaim") { inclusive = true }
            }
            Unit
        }
    }
    val onOpenTripPlan = remember(viewModel, controller) {
        { routeId: Int, title: String ->
            viewModel.clearClaim()
            // The route title is URI-encoded because it becomes a path segment of the creation
            // route.
            controller.navigate("tripPlanCreate/$routeId/${Uri.encode(title)}") {
                popUpTo("giftClaim") { inclusive = true }
            }
            Unit
        }
    }
    val onBack = remember(viewModel, controller) {
        { viewModel.clearClaim(); controller.popBackStack(); Unit }
    }
    GiftClaimResultScreen(viewModel, onOpenRoute, onOpenTripPlan, onBack)
}

// Navigation destination content for the orders, reservations and reservation commerce
// screens. View model keys include the session identity so each session gets its own instance.
@Composable
private fun AnimatedContentScope.LegacyWelfareOrdersDestination(
    paymentViewModel: WeChatPayViewModel,
    navController: NavHostController,
    authState: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    // In a NavHost destination viewModel() is scoped to this back stack entry; the session in the
    // key gives a new instance when the session changes while the entry is alive. Both
    // benefitOrders and legacyBenefitOrders use this destination.
    val ordersModel =
            viewModel<OrdersViewModel>(key = "legacy-welfare-orders-${authState.value.sessionIdentity}")
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    OrdersScreen(
        viewModel = ordersModel,
        paymentViewModel = paymentViewModel,
        onBack = onBack,
        paymentMethod = "04",
    )
}

@Composable
private fun AnimatedContentScope.OrdersDestination(
    paymentViewModel: WeChatPayViewModel,
    navController: NavHostController,
    authState: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    // Same per-entry scoping as the legacy orders page, with a different key prefix.
    val ordersModel =
            viewModel<OrdersViewModel>(key = "orders-${authState.value.sessionIdentity}")
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    val onOpenRouteDetail: (Int) -> Unit =
            remember(navController) { { routeId: Int -> navController.navigate("route/$routeId") } }
    // The benefit orders shortcut opens benefitRecords, which redirects to login itself when
    // needed.
    val onOpenBenefitOrders: () -> Unit = remember(navController) { { navController.navigate("benefitRecords") } }
    OrdersScreen(
        viewModel = ordersModel,
        paymentViewModel = paymentViewModel,
        onBack = onBack,
        onOpenRoute = onOpenRouteDetail,
        onOpenBenefitOrders = onOpenBenefitOrders,
    )
}

@Composable
private fun AnimatedContentScope.ReservationsDestination(
    navController: NavHostController,
    authState: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    val model =
            viewModel<ReservationsViewModel>(key = "reservations-${authState.value.sessionIdentity}")
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    // Activity and benefit ids are pushed as path segments; benefitSignup then decides between the
    // commerce purchase and the signup form.
    val onOpenActivity: (Long) -> Unit = remember(navController) {
        { id: Long ->
            navController.navigate("activityDetail/$id")
        }
    }
    val onOpenBenefit: (Long) -> Unit = remember(navController) {
        { id: Long ->
            navController.navigate("benefitSignup/$id")
        }
    }
    // A reservation is addressed by its kind's wire value and URI-encoded apply id, matching
    // reservation/{kind}/{applyId}; checkout is left at its false default.
    val onOpenReservation: (ReservationItem) -> Unit = remember(navController) {
        { item: ReservationItem ->
            navController.navigate("reservation/${item.kind.wireValue}/${Uri.encode(item.applyId)}") {
                launchSingleTop = true
            }
        }
    }
    ReservationsScreen(
        viewModel = model,
        onBack = onBack,
        onOpenActivity = onOpenActivity,
        onOpenBenefit = onOpenBenefit,
        onOpenReservation = onOpenReservation,
    )
}

@Composable
private fun AnimatedContentScope.ReservationCommerceDestination(
    paymentViewModel: WeChatPayViewModel,
    navController: NavHostController,
    authState: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    // An unknown kind or a missing apply id renders nothing.
    val kind = ReservationKind.fromWireValue(entry.arguments?.getString("kind")) ?: return
    val applyId = entry.arguments?.getString("applyId") ?: return
    // The key holds kind, apply id and session, so each reservation and each session gets its own
    // model within this entry.
    val ownerKey = "reservation-${kind.wireValue}-$applyId-${authState.value.sessionIdentity}"
    val model = viewModel<ReservationCommerceViewModel>(key = ownerKey)
    // checkout is true only when the caller asked to open payment right away, as the signup flows
    // do with their checkout mode.
    val openCheckout = entry.arguments?.getBoolean("checkout") == true
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    val onOpenTarget: (ReservationItem) -> Unit = remember(navController, kind) {
        { item: ReservationItem ->
            val targetId = item.targetId
            // Items without a target id do nothing when tapped.
            if (targetId != null) {
                // Every kind other than Activity opens the partner benefit's purchase page.
                val routePrefix = if (kind == ReservationKind.Activity) "activityDetail" else "benefitSignup"
                navController.navigate("$routePrefix/$targetId")
            }
        }
    }
    ReservationCommerceScreen(
        kind = kind,
        applyId = applyId,
        viewModel = model,
        paymentViewModel = paymentViewModel,
        onBack = onBack,
        onOpenRelated = onOpenTarget,
        requested = openCheckout,
    )
}

// Opens the road condition report when signed in, otherwise the login screen.
internal fun NavHostController.openRoadConditionReport(authState: State<AuthViewModel.UiState>) {
    // Uses launchSingleTop so repeated taps never stack reports or login pages.
    navigate(
            if (authState.value.isSignedIn) "roadConditionReport" else "login",
            ) { launchSingleTop = true }
}

/**
 * Reads the session identity synchronously before launching, so the coroutine works with the
 * session that was current at the tap; generation is passed on as the route id.
 */
internal fun launchDownloadedRoute(
    scope: CoroutineScope,
    state: State<AuthViewModel.UiState>,
    context: Context,
    authViewModel: AuthViewModel,
    controller: NavHostController,
    expiredOfflineEntry: MutableState<OfflineDownloadedRouteEntry.ExpiredWithoutGuide?>,
    generation: Int,
) {
    val sessionIdentity = state.value.sessionIdentity
    scope.launch {
        openDownloadedRoute(
            context = context,
            routeId = generation,
            authViewModel = authViewModel,
            session = sessionIdentity,
            navController = controller,
            expiredOfflineEntry = expiredOfflineEntry,
        )
    }
}
/**
 * Same pattern as launchDownloadedRoute: the session is captured first, then an
 * OfflineAssetOpenFlow for the given asset kind runs in the scope.
 */
internal fun launchDownloadedAsset(
    scope: CoroutineScope,
    state: State<AuthViewModel.UiState>,
    context: Context,
    authViewModel: AuthViewModel,
    controller: NavHostController,
    expiredOfflineEntry: MutableState<OfflineDownloadedRouteEntry.ExpiredWithoutGuide?>,
    generation: Int,
    kind: OfflineAssetKind,
) {
    val sessionIdentity = state.value.sessionIdentity
    scope.launch {
        OfflineAssetOpenFlow(context, generation, kind, authViewModel, sessionIdentity, controller, expiredOfflineEntry).run()
    }
}

/**
 * The route carries the session identity it was opened with; a signed-out state or another session
 * pops this entry from an effect keyed on the current session, and nothing else is shown.
 */
@Composable
private fun AnimatedContentScope.profileEditRoute(
    controller: NavHostController,
    state: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    val auth = state.value
    val currentSession = auth.sessionIdentity
    val routeSession = entry.arguments?.getLong("sessionIdentity")
    if (!auth.isSignedIn || !routeSessionIsCurrent(routeSession, currentSession)) {
        LaunchedEffect(currentSession) {
            sessionIdentityGuard(controller)
        }
        return
    }
    // The store owner here is the back stack entry; its default creation extras let factories that
    // need the application or a SavedStateHandle get them, and CreationExtras.Empty is used for
    // owners without defaults.
    val backStack = LocalViewModelStoreOwner.current
        ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    val profileEditViewModel = viewModel<ProfileEditViewModel>(
        viewModelStoreOwner = backStack,
        key = "profile-edit-$currentSession",
        extras = if (backStack is HasDefaultViewModelProviderFactory) {
            backStack.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        },
    )
    ProfileEditScreen(
        viewModel = profileEditViewModel,
        onBack = { controller.popBackStack() },
    )
}

@Composable
private fun AnimatedContentScope.tripLegacyEditorRoute(
    controller: NavHostController,
    state: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    // The plan id is read before the sign-in check, so an entry without arguments renders nothing
    // even when signed out.
    val planIdText = entry.arguments?.getLong("planId") ?: return
    val auth = state.value
    // Signed-out users are moved to the trip plan list, which replaces this entry.
    if (!auth.isSignedIn) {
        LaunchedEffect(Unit) {
            redirectSignedOutTripEditorToCatalog(controller)
        }
        return
    }
    // Keyed on plan and session, so a new session rebuilds the editor with fresh state; the plan
    // id is handed over as text.
    key(planIdText, auth.sessionIdentity) {
        Trip40CloudEditorHost(
            planId = planIdText.toString(),
            onBack = { controller.popBackStack() },
            onOpenTripPlan = { controller.navigate("tripPlanLegacy/$planIdText") },
            onOpenRoute = { id: String -> controller.navigate("route/$id") },
            onOpenMembership = { controller.navigate("membership") },
        )
    }
}

@Composable
private fun AnimatedContentScope.tripLegacyPlanRoute(
    controller: NavHostController,
    state: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    val auth = state.value
    if (!auth.isSignedIn) {
        LaunchedEffect(Unit) {
            redirectSignedOutTripPlanToCatalog(controller)
        }
        return
    }
    // Unlike the editor, this page checks sign-in before reading the plan id.
    val planIdText = entry.arguments?.getLong("planId") ?: return
    val backStack = LocalViewModelStoreOwner.current
        ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    // The key holds plan and session, so each account gets its own checklist model within this
    // entry.
    val tripPlanDetailViewModel = viewModel<TripPlanDetailViewModel>(
        viewModelStoreOwner = backStack,
        key = "trip-legacy-$planIdText-${auth.sessionIdentity}",
        extras = if (backStack is HasDefaultViewModelProviderFactory) {
            backStack.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        },
    )
    TripPlanChecklistScreen(
        planId = planIdText,
        viewModel = tripPlanDetailViewModel,
        onBack = { controller.popBackStack() },
    )
}

@Composable
private fun AnimatedContentScope.routeEditorRoute(
    controller: NavHostController,
    state: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    // A missing bundle renders nothing; otherwise signed-out users are moved to the trip plan
    // list.
    val routeIdText = entry.arguments?.getInt("routeId") ?: return
    val auth = state.value
    if (!auth.isSignedIn) {
        LaunchedEffect(Unit) {
            redirectSignedOutRouteEditorToCatalog(controller)
        }
        return
    }
    // Keyed on route and session so the editor is rebuilt for a new account; a created trip opens
    // its detail through openCreatedCloudTrip.
    key(routeIdText, auth.sessionIdentity) {
        Trip40NewScreen(
            onBack = { controller.popBackStack() },
            initialRouteId = routeIdText.toString(),
            onUnlock = { id: String -> controller.navigate("route/$id") },
            onEditIndependently = { controller.navigate("membership") },
            onOpenCreatedTrip = { cloudTripId: String ->
                ptlsAppScaffoldOpenCreatedCloudTrip(controller, cloudTripId)
            },
            onLogin = { controller.navigateToLogin() },
        )
    }
}

/**
 * The app's root: the nav controller, the sign-in state and the first screen, which is the
 * consent screen until the current legal documents were accepted and the main tabs after. Session
 * events (expired sign-in, sign-in hints) are collected here, for they need the nav controller.
 */
@Composable
internal fun PtlsAppScaffold() {
    // The outer scaffold owns the update check, the session event collection and the account
    // switch handling; the inner PtlsAppScaffold owns the graph and its overlays.
    val context = LocalContext.current
    val navController = rememberNavController()
    // AuthViewModel and WeChatPayViewModel come from the activity's store here; the inner scaffold
    // asks for them with the same default keys and gets the same instances.
    val authViewModel: AuthViewModel = viewModel()
    val authState = authViewModel.uiState.collectAsState()
    val paymentViewModel: WeChatPayViewModel = viewModel()
    // Consent is read from storage on each composition of this function; it chooses the start
    // destination: main when the current documents were accepted, the consent screen otherwise.
    val consentAccepted = PtlsLegalConsentAuthorization.hasAcceptedCurrentDocuments(context)
    val startDestination = if (consentAccepted) "main" else "privacyConsent"
    // Session events are collected while the scaffold is composed; the collector shows sign-in
    // hints and, on expiry, opens login.
    LaunchedEffect(authViewModel, navController) {
        SessionCenter.events.collect(PtlsAppScaffoldSessionCollector(authViewModel, navController))
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, paymentViewModel) { observeWeChatPayResume(lifecycleOwner, paymentViewModel) }
    // The update check runs once the current documents are accepted.
    val privacyAccepted = remember { mutableStateOf(false) }
    val appUpdateCheckInFlight = remember { mutableStateOf(false) }
    val appUpdateManualFeedbackRequested = remember { mutableStateOf(false) }
    val appUpdateConfig = remember { mutableStateOf<AppUpdateConfig?>(null) }
    // Keyed on consentAccepted: the flag is copied into privacyAccepted, which checkAppUpdate
    // requires, before the launch check runs.
    LaunchedEffect(consentAccepted) {
        privacyAccepted.value = consentAccepted
        AppUpdateCheckOnLaunch(context, privacyAccepted, appUpdateCheckInFlight, appUpdateManualFeedbackRequested, appUpdateConfig).run()
    }
    // An account switch closes the flows that belong to the previous account.
    var wasSignedIn by remember { mutableStateOf(authState.value.isSignedIn) }
    // Keyed on the session identity. When it changes while a gift, trip plan or signup page of the
    // old account is on top, the stack is popped back to main. wasSignedIn holds the previous
    // sign-in state, so the activity detail rule applies only when one signed-in account replaced
    // another.
    LaunchedEffect(authState.value.sessionIdentity) {
        val route = navController.currentDestination?.route
        val signedIn = authState.value.isSignedIn
        if (shouldCloseGiftFlowOnAccountSwitch(signedIn, route) ||
            shouldCloseTripPlanFlowOnAccountSwitch(signedIn, route) ||
            shouldCloseActivitySignupOnAccountSwitch(signedIn, wasSignedIn, route)
        ) {
            navController.popBackStack("main", inclusive = false)
        }
        // Updated after the check so the next session change compares against this one.
        wasSignedIn = signedIn
    }
    val scope = rememberCoroutineScope()
    // Settings' manual check: feedback either way, and the dialog when an update exists.
    PtlsAppScaffold(navController, authState, startDestination) {
        // The manual check passes manual = true, so it gives feedback either way and shows the
        // dialog for any newer version.
        scope.launch {
            checkAppUpdate(context, privacyAccepted, appUpdateCheckInFlight, appUpdateManualFeedbackRequested, appUpdateConfig, true)
        }
    }
    // The dialog shows while appUpdateConfig is non-null; a required update gets no dismiss
    // button.
    appUpdateConfig.value?.let { config ->
        val required = config.requiresUpdate(219)
        AlertDialog(
            onDismissRequest = dismissOptionalAction(required, config, context, appUpdateConfig),
            title = { Text(config.title.ifBlank { "发现新版本 ${config.latestVersionName}" }) },
            text = { Text(config.releaseNotes.joinToString("\n")) },
            confirmButton = {
                TextButton({
                    // The official link is preferred over downloadUrl; a missing browser or a bad
                    // URI is caught by runCatching and reported as a message.
                    runCatching {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(config.linksFor("official").firstOrNull()?.url ?: config.downloadUrl)))
                    }.onFailure { OperationFeedbackCenter.show("未找到可打开网页的浏览器", OperationFeedbackType.Error) }
                }) { Text("立即更新") }
            },
            dismissButton = if (required) null else {
                { TextButton(dismissOptionalAction(false, config, context, appUpdateConfig)) { Text("稍后") } }
            },
        )
    }
}

// The benefit and commerce repositories read the token once, so each session gets its own view
// models, kept in the activity's store under these keys (benefitV2 reads the same ones).
internal fun benefitSessionKey(sessionIdentity: Long) = "benefit-$sessionIdentity"
internal fun commerceSessionKey(sessionIdentity: Long) = "commerce-$sessionIdentity"

/**
 * Builds the navigation graph and the overlays drawn over it: payment confirmation dialogs, the
 * payment success sheet, the expired offline dialog, the purchase terms dialog and the share and
 * feedback hosts. State holders created here are passed down by reference, so destinations,
 * collectors and overlays all read and write the same values.
 */
@Composable
private fun PtlsAppScaffold(
    navController: NavHostController,
    authState: State<AuthViewModel.UiState>,
    startDestination: String,
    onCheckUpdate: () -> Unit = {},
) {
    val context = LocalContext.current
    // Starts from the stored consent and is cleared when the consent screen is confirmed.
    var showPrivacyConsent by remember { mutableStateOf(!PtlsLegalConsentAuthorization.hasAcceptedCurrentDocuments(context)) }
    val paymentViewModel: WeChatPayViewModel = viewModel()
    // The payment collector below fills these; the confirmation dialogs read and clear them.
    val reservationConfirmation = remember { mutableStateOf<ReservationPaymentConfirmation?>(null) }
    val commerceConfirmation = remember { mutableStateOf<CommercePaymentConfirmation?>(null) }
    var pendingReservationConfirmation by reservationConfirmation
    var pendingCommerceConfirmation by commerceConfirmation
    // The shared view models live in the activity's store, so every piece reads the same ones.
    val authViewModel: AuthViewModel = viewModel()
    val homeViewModel: HomeViewModel = viewModel()
    val giftViewModel: GiftViewModel = viewModel()
    // Keyed by session, so each new session gets new benefit and commerce view models in the
    // activity store; those of earlier sessions stay there until the activity's store is cleared.
    val benefitViewModel: BenefitViewModel = viewModel(key = benefitSessionKey(authState.value.sessionIdentity))
    val commerceViewModel: CommerceViewModel = viewModel(key = commerceSessionKey(authState.value.sessionIdentity))
    val benefitState = benefitViewModel.controller.state.collectAsState()
    val paying = paymentViewModel.isCreatingOrder.collectAsState()
    // Benefit actions are disabled while a payment order is being created; derivedStateOf updates
    // only when that flag flips.
    val enabledState = remember { derivedStateOf { !paying.value } }
    val activeGiftIdentity = giftViewModel.boundSessionIdentity.collectAsState()
    // Binds the gift model to every new session; gift pages render nothing until the binding
    // equals the current session.
    LaunchedEffect(authState.value.sessionIdentity) { giftViewModel.bindSession(authState.value.sessionIdentity) }
    // -1 means no pending tab request for the main tabs.
    val tabIndexState = remember { mutableIntStateOf(-1) }
    val readyState = remember { mutableStateOf(false) }
    // readyState turns true only after the legacy session restore returns, which gates the main
    // tabs.
    LaunchedEffect(authViewModel) {
        authViewModel.restoreLegacySessionIfNeeded()
        readyState.value = true
    }
    val expiredGuideState = remember { mutableStateOf<OfflineDownloadedRouteEntry.ExpiredWithoutGuide?>(null) }
    val scope = rememberCoroutineScope()
    // These five states drive the payment success sheet and the opening of a paid route.
    // paymentRouteRequestId is raised whenever a route lookup starts or is abandoned, so an older
    // lookup can see that its result is stale.
    val paymentSuccessTarget = remember { mutableStateOf<PaymentSuccessTarget?>(null) }
    val postPaymentRouteAction = remember { mutableStateOf<PostPaymentRouteAction?>(null) }
    val resolvingPaymentRoute = remember { mutableStateOf(false) }
    val paymentRouteError = remember { mutableStateOf<String?>(null) }
    val paymentRouteRequestId = remember { mutableStateOf(0) }
    // rememberUpdatedState lets the long-lived payment collector read the current session's view
    // models and the order on screen without restarting the collection.
    val currentBenefits = rememberUpdatedState(benefitViewModel)
    val currentCommerceViewModel = rememberUpdatedState(commerceViewModel)
    // Non-empty only while the top entry is commerceOrder/{orderId}; on any other page it is an
    // empty string.
    val currentCommerceOrderId = rememberUpdatedState(
        navController.currentBackStackEntryAsState().value?.takeIf { it.destination.route == "commerceOrder/{orderId}" }
            ?.arguments?.getString("orderId").orEmpty()
    )
    // Keyed on the payment model only, so one collector lives as long as this scaffold.
    LaunchedEffect(paymentViewModel) {
        paymentViewModel.events.collect(
            PtlsAppScaffoldPaymentCollector(
                paymentViewModel, context, commerceConfirmation, reservationConfirmation, currentBenefits,
                currentCommerceOrderId, currentCommerceViewModel, paymentRouteRequestId, resolvingPaymentRoute,
                paymentRouteError, paymentSuccessTarget,
            )
        )
    }

    // Sign-in requirements are checked inside each destination's content, not in the graph; routes
    // and their argument lists must match the strings that the navigation helpers build.
    NavHost(navController, startDestination) {
        ptlsAppScaffoldNavContent(authViewModel, homeViewModel, navController, giftViewModel, authState, tabIndexState, readyState, expiredGuideState)
        // The login route's content is built once by loginScreenContent.
        composable("login", content = loginScreenContent(authViewModel, navController))
        composable("web/{target}") { entry ->
            // A hotel target is handed out once, so it is decoded once for this back-stack entry.
            val url = remember(entry) { decodeWebRouteTarget(entry.arguments?.getString("target").orEmpty()) }
            // Closing the web page simply pops back to the page that opened it.
            ExternalWebScreen(url = url, onClose = { navController.popBackStack() })
        }
        BenefitRecordsNavEntry(navController, benefitViewModel, tabIndexState, authState)
        BenefitClaimsNavEntry(navController, benefitViewModel, tabIndexState, authState)
        BenefitClaimNavEntry(navController, benefitViewModel, authState)
        BenefitOrderNavEntry(navController, benefitViewModel, context, paymentViewModel, authState, paying)
        // The benefit detail id is an Int path argument.
        composable("benefitDetail/{id}", navArgs("id" to NavType.IntType)) {
            benefitDetailContent(it, navController, authState, commerceViewModel, benefitViewModel, giftViewModel, benefitState, paymentViewModel, enabledState, context)
        }
        // A partner's purchase: the backend's purchase route picks the commerce purchase or the signup.
        composable("benefitSignup/{id}?title={title}", navArgs("id" to NavType.LongType, "title" to null)) {
            CommerceRoute(navController, commerceViewModel, authState, it)
        }
        // Commerce routes take a Long id; the destinations check it fits in a positive Int.
        composable("commercePurchase/{id}", navArgs("id" to NavType.LongType)) { commercePurchaseRoute(navController, commerceViewModel, authState, it) }
        composable("commerceOrders") { commerceOrdersRoute(navController, commerceViewModel, authState, it) }
        composable("commerceOrder/{orderId}") { commerceOrderRoute(navController, commerceViewModel, context, paymentViewModel, authState, it) }
        // select defaults to false, so the plain commerceAddresses route opens the address book
        // without selection.
        composable("commerceAddresses?select={select}", navArgs("select" to false)) { commerceAddressesRoute(navController, commerceViewModel, authState, it) }
        composable("myRoutes") { myRoutesDestination(navController, giftViewModel, authState, this, it) }
        composable("annualGift") { annualGiftDestination(navController, giftViewModel, activeGiftIdentity, authState, this, it) }
        composable("giftRoutes") { giftRouteSelectionDestination(navController, giftViewModel, activeGiftIdentity, authState, this, it) }
        composable("giftConfirm") { giftConfirmationDestination(navController, giftViewModel, activeGiftIdentity, authState, this, it) }
        composable("giftShare") { giftShareRoute(giftViewModel, navController, context, activeGiftIdentity, authState) }
        composable("giftHistory") { giftHistoryRoute(giftViewModel, navController, activeGiftIdentity, authState) }
        composable("giftRecord/{giftId}") { giftRecordDetailRoute(giftViewModel, navController, activeGiftIdentity, authState, it) }
        composable("giftClaim") { giftClaimRoute(authViewModel, giftViewModel, navController, activeGiftIdentity, authState) }
        composable("giftClaimResult") { giftClaimResultRoute(giftViewModel, navController, activeGiftIdentity, authState) }
        composable("orders") { OrdersDestination(paymentViewModel, navController, authState, it) }
        composable("benefitOrders") { LegacyWelfareOrdersDestination(paymentViewModel, navController, authState, it) }
        composable("legacyBenefitOrders") { LegacyWelfareOrdersDestination(paymentViewModel, navController, authState, it) }
        composable("reservations") { ReservationsDestination(navController, authState, it) }
        // checkout defaults to false; only the signup flows set it.
        composable("reservation/{kind}/{applyId}?checkout={checkout}", navArgs("checkout" to false)) {
            ReservationCommerceDestination(paymentViewModel, navController, authState, it)
        }
        // The asset routes carry access flags and Base64 URLs in the path (see assetRoute); title
        // and sessionIdentity are optional query arguments defaulting to null and 0L, and 0L fails
        // routeSessionIsCurrent.
        composable(
            "routeMap/{guideId}/{signedIn}/{hasAccess}/{freeRoute}/{hasPdf}/{previewUrl}/{originalUrl}?title={title}&sessionIdentity={sessionIdentity}",
            assetNavArguments() + navArgs("title" to null, "sessionIdentity" to 0L),
        ) { routeHighResolutionMapEntry(navController, authState, it) }
        composable(
            "textGuide/{guideId}/{signedIn}/{hasAccess}/{freeRoute}/{hasPdf}/{previewUrl}/{originalUrl}?sessionIdentity={sessionIdentity}",
            assetNavArguments() + navArgs("sessionIdentity" to 0L),
        ) { routeTextGuideEntry(navController, authState, it) }
        // dayPath is shared by scheduleMap and dayDetail, so both parse the same arguments;
        // navigateToScheduleMap and navigateToDayDetail build strings that match it.
        val dayPath = "{guideId}/{mainJourneyId}/{journeyId}/{dateId}/{journeyType}/{dayIndex}/{isSignedIn}/{hasRouteAccess}/{firstDayFullPreview}" +
            "?nativeRouteId={nativeRouteId}&dayTitle={dayTitle}&mileageText={mileageText}&drivingDurationText={drivingDurationText}" +
            "&totalCount={totalCount}&dayUnlocked={dayUnlocked}&lockedDays={lockedDays}&playUnit={playUnit}&sessionIdentity={sessionIdentity}"
        // Path arguments get a NavType; query ones get defaults whose Kotlin type picks the
        // argument type, so 0L makes sessionIdentity a Long and 0 makes nativeRouteId an Int.
        val dayArgs = navArgs(
            "guideId" to NavType.IntType, "journeyType" to NavType.IntType, "dayIndex" to NavType.IntType,
            "isSignedIn" to NavType.BoolType, "hasRouteAccess" to NavType.BoolType, "firstDayFullPreview" to NavType.BoolType,
            "nativeRouteId" to 0, "dayTitle" to null, "mileageText" to null, "drivingDurationText" to null, "totalCount" to 0,
            "dayUnlocked" to false, "lockedDays" to null, "playUnit" to false, "sessionIdentity" to 0L,
        )
        composable("scheduleMap/$dayPath", dayArgs) { JourneyDayMapRoute(navController, authState, it) }
        // dayDetail appends its extra parameters with '&' because dayPath already contains the
        // '?'. Missing counts default to -1, which optionalCount turns into null.
        composable(
            "dayDetail/$dayPath&isFreeRoute={isFreeRoute}&isMembershipUnlocked={isMembershipUnlocked}" +
                "&freePoiCount={freePoiCount}&paidPoiCount={paidPoiCount}&boardCount={boardCount}&wordCount={wordCount}",
            dayArgs + navArgs(
                "isFreeRoute" to false, "isMembershipUnlocked" to false,
                "freePoiCount" to -1, "paidPoiCount" to -1, "boardCount" to -1, "wordCount" to -1,
            ),
        ) { journeyDayDestination(navController, authState, it) }
        // mapGame needs guide id and access flag in the path; the session identity defaults to 0L
        // and is checked in the destination.
        composable(
            "mapGame/{guideId}/{mainJourneyId}/{hasFullAccess}?title={title}&playUnit={playUnit}&sessionIdentity={sessionIdentity}",
            navArgs("guideId" to NavType.IntType, "hasFullAccess" to NavType.BoolType, "title" to null, "playUnit" to false, "sessionIdentity" to 0L),
        ) { routeOverviewMapDestination(navController, authViewModel, authState, it) }
        composable("poiComment/{pointId}?title={title}", navArgs("title" to null)) { PoiCommentRoute(navController, authViewModel, authState, it) }
        // routeId and guideId must both be positive for the page to render; the guide id defaults
        // to 0 when absent.
        composable(
            "offlineDownload/{routeId}?guideId={guideId}&title={title}&sessionIdentity={sessionIdentity}",
            navArgs("routeId" to NavType.IntType, "guideId" to 0, "title" to null, "sessionIdentity" to 0L),
        ) { OfflineDownloadRoute(navController, authState, it) }
        composable("routePhotos/{guideId}?sessionIdentity={sessionIdentity}", navArgs("guideId" to NavType.IntType, "sessionIdentity" to 0L)) {
            PhotoWallRoute(navController, authState, it)
        }
        // The membership page reads auth state from the model itself.
        composable("membership") { membershipRoute(authViewModel, paymentViewModel, navController, it) }
        composable("tripPlans") { tripPlanListRoute(navController, authState, it) }
        composable("tripPlanLegacy/{planId}", navArgs("planId" to NavType.LongType)) { tripLegacyPlanRoute(navController, authState, it) }
        composable("tripNew") { tripNewDestination(navController, authState, this, it) }
        composable("tripEditor/{planId}", navArgs("planId" to NavType.LongType)) { tripLegacyEditorRoute(navController, authState, it) }
        composable("routeEditor/{routeId}", navArgs("routeId" to NavType.IntType)) { routeEditorRoute(navController, authState, it) }
        // The session identity is a required path argument here, holding the value captured when
        // the profile edit button was tapped.
        composable("profileEdit/{sessionIdentity}", navArgs("sessionIdentity" to NavType.LongType)) { profileEditRoute(navController, authState, it) }
        // The remaining screens are registered by ptlsScreenRoutes, which also receives the manual
        // update callback.
        ptlsScreenRoutes(navController, authViewModel, authState, paymentViewModel, expiredGuideState, onCheckUpdate)
        // Route detail keys its models by guide and session; the hotel booking model is keyed by
        // session alone, so it is shared across routes within a session.
        composable("route/{id}", navArgs("id" to NavType.IntType)) { entry ->
            val guideId = entry.arguments?.getInt("id") ?: return@composable
            val session = authState.value.sessionIdentity
            // Tied to this guide id; openPaidRoute sets postPaymentRouteAction just before
            // navigating here.
            DisposableEffect(guideId) { PostPaymentRouteDisposable(guideId, postPaymentRouteAction) }
            // Opens a day's schedule map: a null journey type is sent as 0, the day counts as
            // unlocked when its locked flag is false, and the locked days are the indices of
            // locked preview days.
            val openDay = { day: JourneyDayItem, route: RouteDetailData ->
                navigateToScheduleMap(
                    navController, guideId, route.mainJourneyId, day.id, day.dateId, day.journeyType ?: 0, day.dayIndex,
                    authState.value.isSignedIn, route.hasAccess, day.firstDayFullPreview, route.routeId, day.title,
                    day.mileageText, day.drivingDurationText, route.totalDayCount, !day.locked,
                    route.previewDays.filter { it.locked }.map { it.dayIndex }, routeUsesPlayUnit(route), session,
                )
            }
            // onAlongTheWay plays a preview day only when that day is among previewDays; otherwise
            // the tap does nothing. The map and text guide routes get their path from assetRoute
            // plus the session in the query.
            RouteDetailScreen(
                guideId = guideId,
                isSignedIn = authState.value.isSignedIn,
                sessionIdentity = session,
                viewModel = viewModel(key = "route-$guideId-$session"),
                elevationViewModel = viewModel(key = "route-elevation-$guideId-$session"),
                hzBookingViewModel = viewModel(key = "route-hz-$session"),
                onBack = { navController.popBackStack() },
                onShare = { shareRoute(context, it) },
                onAlongTheWay = { route ->
                    navController.handleRouteAlongTheWayTap(authState, route) { dayIndex, data ->
                        data.previewDays.firstOrNull { it.dayIndex == dayIndex }?.let { openDay(it, data) }
                    }
                },
                onOpenDay = { day, route -> navController.navigateToDayDetail(guideId, day, route, authState.value.isSignedIn, session) },
                onOpenHighResolutionMap = {
                    navController.navigate(assetRoute("routeMap", it) + "?title=${Uri.encode(it.title)}&sessionIdentity=$session")
                },
                onOpenTextGuide = { navController.navigate(assetRoute("textGuide", it) + "?sessionIdentity=$session") },
                onOpenPhotos = { navController.navigate("routePhotos/${it.id}?sessionIdentity=$session") },
                onOfflineDownload = { navController.handleOfflineDownloadTap(authState, it) },
                onCreateTripPlan = {
                    navController.navigate(
                        "tripPlanCreate/${it.routeId}/${Uri.encode(it.title)}" +
                            tripPlanCreateSummaryQuery(it.totalDayCount, it.distanceKm?.toInt(), it.poiCount)
                    )
                },
                onEditRoute = { navController.navigate("routeEditor/$guideId") },
                onLogin = { navController.navigateToLogin() },
                onOpenMembership = { navController.navigate("membership") },
                onPurchase = { paymentViewModel.purchaseRoute(it.routeId) },
                onOpenOrders = { navController.navigate("orders") },
                onOpenWeb = { navController.navigate(webRoute(it)) },
            )
        }
        composable(
            "poiDetail/{pointId}?guideId={guideId}&nativeRouteId={nativeRouteId}",
            navArgs("guideId" to 0, "nativeRouteId" to 0),
        ) { entry ->
            val pointId = entry.arguments?.getString("pointId") ?: return@composable
            // Non-positive guide and native route ids, including the 0 defaults, become null.
            val guideId = entry.arguments?.getInt("guideId")?.takeIf { it > 0 }
            val nativeRouteId = entry.arguments?.getInt("nativeRouteId")?.takeIf { it > 0 }
            val session = authState.value.sessionIdentity
            // The POI model key holds point and session.
            val poiViewModel: RoutePoiDetailViewModel = viewModel(key = "poi-$pointId-$session")
            // Collects the comment text that the comment page leaves in this entry's saved state.
            val receipt by entry.savedStateHandle.getStateFlow<String?>("poi_comment_receipt", null).collectAsState()
            // Runs each time a new receipt value arrives; the receipt's session is read directly
            // from saved state and passed in with the current auth state.
            LaunchedEffect(receipt) {
                poiViewModel.syncPoiCommentReceipt(receipt, entry, entry.savedStateHandle.get<Long>("poi_comment_receipt_session"), authState.value)
            }
            RoutePoiDetailScreen(
                pointId = pointId,
                guideId = guideId,
                nativeRouteId = nativeRouteId,
                isSignedIn = authState.value.isSignedIn,
                viewModel = poiViewModel,
                addToPlanViewModel = viewModel(key = "poi-plan-$pointId-$session"),
                onBack = { navController.popBackStack() },
                onLogin = { navController.navigateToLogin() },
                onOpenMembership = { navController.navigate("membership") },
                onOpenComment = { title -> openPoiComment(navController, pointId, authState, title) },
            )
        }
        composable(
            route = "tripPlanOverview/{planId}",
            arguments = listOf(
                navArgument("planId") { type = NavType.LongType }
            )
        ) { backStackEntry ->
            backStackEntry.arguments?.let { arguments ->
                val planId = arguments.getLong("planId")

                // The session identity is part of the key so a new login gets a fresh view model.
                val viewModel: TripPlanOverviewViewModel = viewModel(key = "plan-overview-$planId-${authState.value.sessionIdentity}")
                // Remembered per controller so the overview gets a stable back callback.
                val popBack = remember(navController) {
                    {
                        navController.popBackStack()
                        Unit
                    }
                }

                // A day tap pushes that day's map with the requested edit mode.
                val openDay = remember(navController, planId) {
                    { dayId: Long, edit: Boolean ->
                        navController.navigate("tripPlanDayMap/$planId/$dayId?edit=$edit")
                        Unit
                    }
                }

                TripPlanOverviewScreen(
                    planId = planId,
                    viewModel = viewModel,
                    onBack = popBack,
                    onDayClick = openDay
                )
            }
        }

        composable(
            route = "tripPlanDayMap/{planId}/{dayId}?edit={edit}",
            arguments = listOf(
                navArgument("planId") { type = NavType.LongType },
                navArgument("dayId") { type = NavType.LongType },
                navArgument("edit") { defaultValue = false }
            )
        ) { backStackEntry ->
            backStackEntry.arguments?.let { arguments ->
                val planId = arguments.getLong("planId")

                val dayId = arguments.getLong("dayId")

                val editMode = arguments.getBoolean("edit")
                // The key holds plan, day and session, so each day and each account gets its own
                // map model.
                val viewModel: TripPlanDayMapViewModel = viewModel(key = "dayMap-$planId-$dayId-${authState.value.sessionIdentity}")
                val popBack = remember(navController) {
                    {
                        navController.popBackStack()
                        Unit
                    }
                }

                // Switching days replaces the current day map instead of stacking another one.
                val selectDay = remember(navController, planId, dayId, editMode, backStackEntry) {
                    { nextDayId: Long ->
                        if (nextDayId != dayId) {
                            // Choosing the same day does nothing; another day replaces this entry
                            // and keeps the edit mode, so back still returns to the overview.
                            navController.navigate("tripPlanDayMap/$planId/$nextDayId?edit=$editMode") {
                                popUpTo(backStackEntry.destination.id) { inclusive = true }
                                launchSingleTop = true
                            }
                        }

                        Unit
                    }
                }

                TripPlanDayMapScreen(
                    planId = planId,
                    dayId = dayId,
                    initialEditing = editMode,
                    viewModel = viewModel,
                    onBack = popBack,
                    onDayChange = selectDay
                )
            }
        }

        composable("privacyConsent") {
            val confirmConsent = remember(navController) {
                {
                    // The acceptance is stored first: the start destination turns to main with it.
                    PtlsLegalConsentAuthorization.accept(context)
                    // Then the consent entry is popped and the flag cleared.
                    navController.popBackStack()
                    showPrivacyConsent = false
                    Unit
                }
            }

            // Opens the policy in an external app; any Throwable from startActivity, such as no
            // activity to handle the intent, shows a feedback message instead.
            val openPrivacyPolicy = remember(this@composable, context) {
                {
                    try {
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://www.travel-app.example/legal/privacy-policy.html")
                            )
                        )
                    } catch (_: Throwable) {
                        OperationFeedbackCenter.show(
                            "未找到可打开网页的浏览器",
                            OperationFeedbackType.Error
                        )
                    }

                    Unit
                }
            }

            // Same handling as the privacy policy, for the user agreement.
            val openUserAgreement = remember(this@composable, context) {
                {
                    try {
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://www.travel-app.example/legal/user-agreement.html")
                            )
                        )
                    } catch (_: Throwable) {
                        OperationFeedbackCenter.show(
                            "未找到可打开网页的浏览器",
                            OperationFeedbackType.Error
                        )
                    }

                    Unit
                }
            }

            // Back from the consent screen closes the app completely through
            // closeAppAndExitProcess.
            PreConsentPrivacyScreen(
                onBack = { closeAppAndExitProcess(context) },
                onOpenFullPolicy = openPrivacyPolicy,
                onContinue = confirmConsent,
                onOpenUserAgreement = openUserAgreement
            )
        }
    }

    // Clearing the pending value hides the dialog; the model is then told whether the user
    // confirmed or dismissed.
    pendingCommerceConfirmation?.let { confirmation ->
        CommercePaymentConfirmationDialog(
            confirmation = confirmation,
            onConfirm = {
                pendingCommerceConfirmation = null
                paymentViewModel.confirmCommercePayment(confirmation)
            },
            onDismiss = {
                pendingCommerceConfirmation = null
                paymentViewModel.dismissCommerceConfirmation()
            }
        )
    }

    // Same pattern as the commerce confirmation, for reservation payments.
    pendingReservationConfirmation?.let { confirmation ->
        ReservationPaymentConfirmationDialog(
            confirmation = confirmation,
            onConfirm = {
                pendingReservationConfirmation = null
                paymentViewModel.confirmReservationPayment(confirmation)
            },
            onDismiss = {
                pendingReservationConfirmation = null
                paymentViewModel.dismissReservationConfirmation()
            }
        )
    }

    // The sheet shows while a success target is set. Viewing orders or browsing routes raises the
    // request id and clears the sheet, so any route lookup still running drops its result; opening
    // a route resolves its guide id first in openPaidRoute.
    paymentSuccessTarget.value?.let { target ->
        val clear = { navigateToOrders(navController, paymentRouteRequestId, resolvingPaymentRoute, paymentRouteError, paymentSuccessTarget) }
        val open = { routeId: Int, next: PostPaymentRouteAction.Kind? ->
            openPaidRoute(
                context, scope, resolvingPaymentRoute, authState, paymentRouteError, paymentRouteRequestId, target,
                authViewModel, navController, paymentSuccessTarget, postPaymentRouteAction, routeId, next,
            )
        }
        // Only a route unlock target passes a route id to the sheet; the busy flag and error text
        // come from the lookup state.
        PaymentSuccessSheet(
            target = target,
            onDismiss = { paymentSuccessTarget.value = null },
            onViewOrders = clear,
            onBrowseRoutes = { navigateToSearch(navController, paymentRouteRequestId, resolvingPaymentRoute, paymentRouteError, paymentSuccessTarget) },
            onViewRoute = { open(it, null) },
            onStartFirstDay = { open(it, PostPaymentRouteAction.Kind.FIRST_DAY) },
            onDownloadOffline = { open(it, PostPaymentRouteAction.Kind.OFFLINE_DOWNLOAD) },
            isBusy = resolvingPaymentRoute.value,
            errorMessage = paymentRouteError.value,
            routeId = (target as? PaymentSuccessTarget.RouteUnlock)?.routeId,
        )
    }

    // Shows the expiry date when it is known and a generic text otherwise; both buttons only clear
    // the state.
    expiredGuideState.value?.let { expired ->
        AlertDialog(
            onDismissRequest = { expiredGuideState.value = null },
            title = { Text("离线内容已过期") },
            text = { Text(expired.expiryDateText?.let { "这条线路的离线内容已于 $it 到期，请联网后重新打开。" } ?: "这条线路的离线内容已到期，请联网后重新打开。") },
            confirmButton = { TextButton({ expiredGuideState.value = null }) { Text("知道了") } },
        )
    }
    // A purchase (a route alone) waits for consent to the purchase terms before its order is made.
    paymentViewModel.purchaseConsent.state.collectAsState().value?.let { consent ->
        PurchaseTermsDialog(
            state = consent,
            onCheckedChange = { paymentViewModel.purchaseConsent.accept(consent.requestId, it) },
            onConfirm = { paymentViewModel.purchaseConsent.confirm(consent.requestId) },
            onDismiss = { paymentViewModel.purchaseConsent.cancel() },
            onOpenDocument = { navController.navigate(webRoute(it)) },
        )
    }
    // Share and feedback hosts are composed after everything else in this scaffold.
    WeChatShareHost()
    OperationFeedbackHost()
}

// Path and query arguments: a NavType for a path argument, a default value (null: an absent
// string) for a query one.
internal fun navArgs(vararg spec: Pair<String, Any?>): List<NamedNavArgument> = spec.map { (name, value) ->
    navArgument(name) {
        // Example: navArgs("id" to NavType.LongType, "title" to null, "checkout" to false) gives a
        // required long id, a nullable string title defaulting to null and a bool checkout
        // defaulting to false. The literal's Kotlin type matters: 0 makes an Int argument, 0L a
        // Long one.
        when (value) {
            is NavType<*> -> type = value
            null -> { type = NavType.StringType; nullable = true; defaultValue = null }
            else -> {
                // Any other value type, such as a String, becomes a string argument with that
                // value as default.
                type = when (value) {
                    is Boolean -> NavType.BoolType
                    is Int -> NavType.IntType
                    is Long -> NavType.LongType
                    else -> NavType.StringType
                }
                defaultValue = value
            }
        }
    }
}

// Destination content for the login screen: terms and privacy pages open in the in-app web
// route, back pops the stack, and any other link is opened through the web route as well.
private fun loginScreenContent(
    model: AuthViewModel,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val onTermsClick: () -> Unit = remember(navController) {
        { navController.navigate(webRoute("https://app.example/legal/user-agreement.html")) }
    }
    val onPrivacyClick: () -> Unit = remember(navController) {
        { navController.navigate(webRoute("https://app.example/legal/privacy-policy.html")) }
    }
    val onBack: () -> Unit = remember(navController) {
        { navController.popBackStack() }
    }
    val onOpenUrl: (String) -> Unit = remember(navController) {
        { url: String -> navController.navigate(webRoute(url)) }
    }
    LoginScreen(
        model,
        onTermsClick,
        onPrivacyClick,
        onBack,
        onOpenUrl,
    )
}

/**
 * Acts on the along-the-way tap according to the entry that routeAlongTheWayEntry picks: the
 * overview map with full access, a preview day through onPlayDay, login, or membership.
 */
private fun androidx.navigation.NavHostController.handleRouteAlongTheWayTap(
    authViewModelState: State<AuthViewModel.UiState>,
    routeDetail: RouteDetailData,
    onPlayDay: (Int, RouteDetailData) -> Unit
) {
    when (val entry = routeAlongTheWayEntry(routeDetail)) {
        RouteAlongTheWayEntry.Overview -> {
            // A missing main journey id is sent as '_', which routeOverviewMapDestination maps
            // back to null; the title is URI-encoded into the query.
            val mainJourneyId = routeDetail.mainJourneyId?.let { Uri.encode(it) } ?: "_"
            navigate(
                "mapGame/${routeDetail.id}/$mainJourneyId/true?title=${Uri.encode(routeDetail.title)}&playUnit=${
                    routeUsesPlayUnit(routeDetail)
                }&sessionIdentity=${authViewModelState.value.sessionIdentity}"
            )
        }

        is RouteAlongTheWayEntry.Preview -> {
            onPlayDay(entry.day.dayIndex, routeDetail)
        }

        RouteAlongTheWayEntry.Login -> {
            navigateToLogin()
        }

        RouteAlongTheWayEntry.Unlock -> {
            navigate("membership") { launchSingleTop = true }
        }
    }
}

private fun androidx.navigation.NavHostController.handleOfflineDownloadTap(
    authViewModelState: State<AuthViewModel.UiState>,
    route: RouteDetailData,
) {
    // Returns null when the route's native id cannot be confirmed.
    val destination = offlineDownloadDestination(
        nativeRouteId = route.routeId,
        guideId = route.id,
        hasVerifiedNativeRouteId = route.hasVerifiedNativeRouteId,
        title = route.title,
        sessionIdentity = authViewModelState.value.sessionIdentity,
    )
    if (destination == null) {
        OperationFeedbackCenter.show(
            "暂时没能确认这条线路，请刷新后重试",
            OperationFeedbackType.Error
        )
    } else {
        // The access flag is stored on the route detail's own entry before navigating, and
        // OfflineDownloadRoute reads it from its previous entry. The order matters: after
        // navigate, currentBackStackEntry would be the download page.
        currentBackStackEntry?.savedStateHandle?.set("offlineEntitled", route.accessState.hasAccess)
        navigate(destination)
    }
}

@Composable
private fun OfflineDownloadRoute(
    navController: NavHostController,
    authViewModelState: androidx.compose.runtime.State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    val args = entry.arguments ?: return
    val routeId = args.getInt("routeId")
    val guideId = args.getInt("guideId")
    // Both ids must be positive; guideId defaults to 0 when absent, so such an entry renders
    // nothing.
    if (routeId <= 0 || guideId <= 0) return
    // The destination is only shown for the login session it was opened in.
    if (!routeSessionIsCurrent(
            capturedIdentity = entry.arguments?.getLong("sessionIdentity"),
            currentIdentity = authViewModelState.value.sessionIdentity,
        )
    ) {
        LaunchedEffect(guideId, authViewModelState.value.sessionIdentity) {
            navController.navigateToGuide(guideId)
        }
        return
    }
    // '_' and a missing title both become an empty string.
    val title = args.getString("title")?.takeUnless { it == "_" }.orEmpty()
    val accessSession = authViewModelState.value.sessionIdentity
    val routeKey = "offline-download-$routeId-$accessSession"
    val viewModel: OfflineDownloadViewModel = androidx.lifecycle.viewmodel.compose.viewModel(key = routeKey)
    // Keyed on the two ids; a missing or non-boolean flag counts as not entitled.
    LaunchedEffect(routeId, guideId) {
        // Route detail leaves its access on its own entry before it opens this page.
        val entitled = navController.previousBackStackEntry?.savedStateHandle?.get<Boolean>("offlineEntitled") == true
        viewModel.initializeOfflineDownload(guideId, routeId, title, entitled)
    }
    val uiState = viewModel.state.collectAsState().value
    // remember(viewModel) caches the value each of these view model methods returns, so each is
    // called once per view model rather than on every recomposition.
    OfflineDownloadScreen(
        state = uiState,
        onToggle = remember(viewModel) { viewModel.offlineToggle() },
        onDownload = remember(viewModel) { viewModel.offlineDownload() },
        onUnlock = remember(navController) { { navController.navigate("membership") } },
        onLogin = remember(navController) { { navController.navigateToLogin() } },
        onRetryManifest = remember(viewModel) { viewModel.offlineRetryManifest() },
        onBack = remember(navController) { { navController.popBackStack() } },
        onManage = remember(navController) {
            { navController.navigate("offlineManagement") }
        },
    )
}

@Composable
private fun PhotoWallRoute(
    navController: NavHostController,
    authViewModelState: androidx.compose.runtime.State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    // Bundle.getInt returns 0 for a missing key, which then still goes through the session check.
    val guideId = entry.arguments?.getInt("guideId") ?: return
    // The destination is only shown for the login session it was opened in.
    if (!routeSessionIsCurrent(
            capturedIdentity = entry.arguments?.getLong("sessionIdentity"),
            currentIdentity = authViewModelState.value.sessionIdentity,
        )
    ) {
        LaunchedEffect(guideId, authViewModelState.value.sessionIdentity) {
            navController.navigateToGuide(guideId)
        }
        return
    }
    val accessSession = authViewModelState.value.sessionIdentity
    // The key holds guide and session, so a new account gets a fresh photo wall model.
    val routeKey = "photos-$guideId-$accessSession"
    val viewModel: PhotoWallViewModel = androidx.lifecycle.viewmodel.compose.viewModel(key = routeKey)
    RoutePhotoWallScreen(
        guideId = guideId,
        viewModel = viewModel,
        onBack = remember(navController) { { navController.popBackStack() } },
    )
}

// Route overview map and journey day destinations of the app's navigation graph. Members
// used here that are declared elsewhere in MainActivity.kt:
//   private fun optionalCount(entry: NavBackStackEntry, key: String): Int?
//   fun webRoute(url: String): String
//   fun routeSessionIsCurrent(capturedIdentity: Long?, currentIdentity: Long): Boolean
//   fun navigateToLogin(navController: NavController)
//   fun parseDayIndices(value: String?): List<Int>
//   fun currentAuthUiState(state: State<AuthViewModel.UiState>): AuthViewModel.UiState
//   private fun authUiStateOf(state: State<AuthViewModel.UiState>): AuthViewModel.UiState
//   private fun openJourneyDayAction(mainJourneyId: String?, dateId: String?, dayTitle: String,
//           mileageText: String, drivingDurationText: String, controller: NavHostController,
//           guideId: Int, journeyId: String, dayIndex: Int, journeyType: Int, isSignedIn: Boolean,
//           hasRouteAccess: Boolean, firstDayFullPreview: Boolean, nativeRouteId: Int,
//           totalCount: Int, dayUnlocked: Boolean, lockedDays: List<Int>, playUnit: Boolean,
//           sessionIdentity: Long?)

@Composable
private fun AnimatedContentScope.routeOverviewMapDestination(
    controller: NavHostController,
    authViewModel: AuthViewModel,
    authUiState: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    // A missing bundle renders nothing; otherwise a stale session is sent to the route page.
    val arguments = entry.arguments ?: return
    val guideId = arguments.getInt("guideId")
    val currentAuthState = authUiState.value
    val sessionIdentity = arguments.getLong("sessionIdentity")
    if (!routeSessionIsCurrent(sessionIdentity, currentAuthState.sessionIdentity)) {
        LaunchedEffect(guideId, currentAuthState.sessionIdentity) {
            controller.navigateToGuide(guideId)
        }
        return
    }
    // '_' is the placeholder for a missing main journey id.
    val mainJourneyId = arguments.getString("mainJourneyId")?.takeIf { it != "_" }
    val hasFullAccess = arguments.getBoolean("hasFullAccess")
    val title = arguments.getString("title").orEmpty()
    val playUnit = arguments.getBoolean("playUnit")

    // The key has guide and access flag, so a change in hasFullAccess gives a new model.
    val model: RouteOverviewMapViewModel = viewModel(
        key = "mapGame-$guideId-$hasFullAccess",
    )
    // The auth state is collected again here for the map tools action.
    val authState = authViewModel.uiState.collectAsState()
    val openPoi = remember(controller, guideId) {
        { destination: String ->
            controller.navigate(
                "poiDetail/${Uri.encode(destination)}?guideId=$guideId",
            )
        }
    }
    // Keyed on the controller and the State object, which stay the same; the action reads the live
    // sign-in state at tap time.
    val goAfterOverview = remember(controller, authState) {
        {
            navigateAfterRouteOverview(controller, authState)
        }
    }

    RouteOverviewMapScreen(
        guideId = guideId,
        mainJourneyId = mainJourneyId,
        hasFullAccess = hasFullAccess,
        viewModel = model,
        onBack = remember(controller) { { controller.popBackStack() } },
        onPoiClick = openPoi,
        routeName = title,
        lineUnit = playUnit,
        onMapTools = goAfterOverview,
    )
}

/**
 * Same choice as openRoadConditionReport: the report page when signed in, login otherwise, both
 * single top.
 */
private fun navigateAfterRouteOverview(
    controller: NavHostController,
    authUiState: State<AuthViewModel.UiState>,
) {
    controller.navigate(
        if (authUiState.value.isSignedIn) "roadConditionReport" else "login",
    ) {
        launchSingleTop = true
    }
}

/**
 * Destination content of dayDetail: after the session check it reads the shared day arguments plus
 * the extra access flags and counts, and shows the day detail.
 */
@Composable
private fun AnimatedContentScope.journeyDayDestination(
    controller: NavHostController,
    authUiState: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    val arguments = entry.arguments ?: return
    val guideId = arguments.getInt("guideId")
    val sessionIdentity = arguments.getLong("sessionIdentity")
    val currentAuthState = authUiState.value
    if (!routeSessionIsCurrent(sessionIdentity, currentAuthState.sessionIdentity)) {
        LaunchedEffect(guideId, currentAuthState.sessionIdentity) {
            controller.navigateToGuide(guideId)
        }
        return
    }
    val mainJourneyId = arguments.getString("mainJourneyId")?.takeIf { it != "_" }
    val journeyId = arguments.getString("journeyId") ?: return
    val dateId = arguments.getString("dateId")?.takeIf { it != "_" }
    val dayIndex = arguments.getInt("dayIndex")
    val journeyType = arguments.getInt("journeyType")
    val isSignedIn = arguments.getBoolean("isSignedIn")
    val canAccess = arguments.getBoolean("hasRouteAccess")
    val explicitFreeRoute = arguments.getBoolean("isFreeRoute")
    val firstDayFullPreview = arguments.getBoolean("firstDayFullPreview")
    val explicitDayUnlocked = arguments.getBoolean("dayUnlocked")
    val fallbackLockedDays = parseDayIndices(arguments.getString("lockedDays"))
    val playUnit = arguments.getBoolean("playUnit")
    val nativeRouteId = arguments.getInt("nativeRouteId")
    val totalCount = arguments.getInt("totalCount")
    val dayTitle = arguments.getString("dayTitle")?.takeIf { it != "_" }.orEmpty()
    val mileageText = arguments.getString("mileageText")?.takeIf { it != "_" }.orEmpty()
    val drivingDurationText = arguments.getString("drivingDurationText")?.takeIf { it != "_" }.orEmpty()
    // Each count is null when the route carried -1.
    val freePoiCount = optionalCount(entry, "freePoiCount")
    val paidPoiCount = optionalCount(entry, "paidPoiCount")
    val boardCount = optionalCount(entry, "boardCount")
    val isMembershipUnlocked = arguments.getBoolean("isMembershipUnlocked")

    // The key holds guide, journey type, journey, access flags and session.
    val model: JourneyDayDetailViewModel = viewModel(
        key = "day-$guideId-$journeyType-$journeyId-$isSignedIn-$canAccess-$firstDayFullPreview-$sessionIdentity",
    )
    // Display values for the day header, with counts that may be null.
    val presentation = JourneyDayPresentation(
        dayIndex = dayIndex,
        journeyType = journeyType,
        totalCount = totalCount,
        title = dayTitle,
        mileageText = mileageText,
        drivingDurationText = drivingDurationText,
        freePoiCount = freePoiCount,
        paidPoiCount = paidPoiCount,
        boardCount = boardCount,
        wordCount = optionalCount(entry, "wordCount"),
        routeUsesPlayUnit = playUnit,
    )

    JourneyDayDetailScreen(
        guideId = guideId,
        journeyId = journeyId,
        dateId = dateId,
        presentation = presentation,
        isSignedIn = isSignedIn,
        sessionIdentity = sessionIdentity,
        hasRouteAccess = canAccess,
        explicitDayUnlocked = explicitDayUnlocked,
        firstDayFullPreview = firstDayFullPreview,
        isMembershipUnlocked = isMembershipUnlocked,
        model = model,
        onBack = remember(controller) { { controller.popBackStack() } },
        onOpenJourney = remember(controller, mainJourneyId, dateId, dayTitle, mileageText, drivingDurationText, journeyType, dayIndex, isSignedIn, canAccess, firstDayFullPreview, explicitDayUnlocked, fallbackLockedDays, nativeRouteId, totalCount, guideId, journeyId, playUnit, sessionIdentity) {
            {
                navigateToScheduleMap(
                    mainJourneyId = mainJourneyId,
                    dateId = dateId,
                    dayTitle = dayTitle,
                    mileageText = mileageText,
                    drivingDurationText = drivingDurationText,
                    navController = controller,
                    guideId = guideId,
                    journeyId = journeyId,
                    dayIndex = dayIndex,
                    journeyType = journeyType,
                    isUserLoggedIn = isSignedIn,
                    hasAnyRouteDayAccess = canAccess,
                    firstDayFullPreview = firstDayFullPreview,
                    nativeRouteId = nativeRouteId,
                    totalCount = totalCount,
                    isDayUnlocked = explicitDayUnlocked,
                    lockedDayIndices = fallbackLockedDays,
                    holdLongPressAction = playUnit,
                    identity = sessionIdentity,
                )
            }
        },
        onLogin = remember(controller) { { controller.navigateToLogin() } },
        onMembership = remember(controller) { { controller.navigate("membership") } },
        onWebLink = remember(controller) { { url: String -> controller.navigate(webRoute(url)) } },
        isFreeRoute = explicitFreeRoute,
    )
}

@Composable
private fun AnimatedContentScope.membershipRoute(
    authViewModel: AuthViewModel,
    weChatPayViewModel: WeChatPayViewModel,
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    // by delegation reads the latest auth state on every recomposition.
    val authState by authViewModel.uiState.collectAsState()
    // A new session gets a new membership model within this entry.
    val membershipOwnerKey = "membership-${authState.sessionIdentity}"
    val viewModel = viewModel<MembershipViewModel>(
        key = membershipOwnerKey,
    )
    MembershipScreen(
        viewModel = viewModel,
        weChatPayViewModel = weChatPayViewModel,
        isSignedIn = authState.isSignedIn,
        accountAccessIdentity = authState.sessionIdentity,
        onBack = remember(navController) { { navController.popBackStack() } },
        onGoSearch = remember(navController) {
            {
                // Search returns to the route page when membership was opened from one, since the
                // previous entry's route starts with 'route/'; otherwise search is pushed, single
                // top.
                val returnedToRoute = navController.previousBackStackEntry
                    ?.destination
                    ?.route
                    ?.startsWith("route/") == true
                if (returnedToRoute) {
                    navController.popBackStack()
                } else {
                    navController.navigate("search") { launchSingleTop = true }
                }
            }
        },
        onLogin = remember(navController) { { navController.navigateToLogin() } },
        onOpenUserAgreement = remember(navController) {
            { navController.navigate(webRoute("https://www.travel-app.example/legal/user-agreement.html")) }
        },
        onOpenPrivacyPolicy = remember(navController) {
            { navController.navigate(webRoute("https://www.travel-app.example/legal/privacy-policy.html")) }
        },
        onOpenOrders = remember(navController) { { navController.navigate("orders") } },
        onOpenMembershipRedemption = remember(navController) {
            { outcome: MembershipRedemptionOutcome ->
                when (outcome) {
                    is MembershipRedemptionOutcome.Route ->
                        navController.navigate("route/${outcome.routeId}")
                    is MembershipRedemptionOutcome.Membership ->
                        navController.navigate("myRoutes")
                }
            }
        },
        onOpenWebUrl = remember(navController) { { url: String -> navController.navigate(webRoute(url)) } },
    )
}

/**
 * 打开活动报名页；日期范围或进度文本为空白时以 "-" 代替。
 */
internal fun activitySignupLaunched(
    navController: NavHostController,
    activityId: Long,
    signupLaunch: ActivitySignupLaunch,
) {
    // Blank texts are replaced so no path segment is empty.
    val dates = signupLaunch.dateRangeText.ifBlank { "-" }
    val headcount = signupLaunch.progressText.ifBlank { "-" }
    // All text values are URI-encoded because each is one path segment.
    navController.navigate(
        "activitySignup/$activityId/${Uri.encode(signupLaunch.activityTitle)}/${Uri.encode(dates)}/${Uri.encode(headcount)}",
    ) { launchSingleTop = true }
}

/** 报名提交后跳转预约页，并将当前报名页出栈。 */
internal fun activitySignupApplied(
    viewModel: ActivitySignupViewModel,
    navController: NavHostController,
    entry: NavBackStackEntry,
    applyId: String,
    checkoutMode: Boolean,
) {
    // The submission is marked consumed first; the signup page is popped inclusively, so back from
    // the reservation skips it. SELF_DRIVING is the kind segment.
    viewModel.consumeSubmission()
    navController.navigate("reservation/SELF_DRIVING/${Uri.encode(applyId)}?checkout=$checkoutMode") {
        popUpTo(entry.destination.id) { inclusive = true }
        launchSingleTop = true
    }
}

/**
 * Destination content of benefitSignup: after the sign-in and id checks,
 * CommercePurchaseRoutingScreen chooses between the commerce purchase page, which replaces this
 * entry, and the signup content given as its trailing lambda.
 */
@Composable
private fun CommerceRoute(
    navController: NavHostController,
    viewModel: CommerceViewModel,
    authState: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    val id = entry.arguments?.getLong("id") ?: return
    val isSignedIn = authState.value.isSignedIn
    if (!isSignedIn) {
        // 未登录时转到登录页。
        LaunchedEffect(Unit) {
            navController.navigateToLogin()
        }
        return
    }
    // id 须落在闭区间 1..Int.MAX_VALUE，才能安全转为 Int。
    if (id !in 1L..Int.MAX_VALUE.toLong()) {
        Text("商品信息有误，请返回重试")
        return
    }
    // A missing title falls back to a fixed label.
    val title = entry.arguments?.getString("title") ?: "会员福利"
    val numericId = id.toInt()
    CommercePurchaseRoutingScreen(
        productId = numericId,
        controller = viewModel.controller,
        onBack = { navController.popBackStack() },
        onCommerce = {
            navController.navigate("commercePurchase/$id") {
                popUpTo(entry.destination.id) { inclusive = true }
                launchSingleTop = true
            }
        },
    ) {
        BenefitSignupContent(
            benefitItemId = id,
            benefitItemTitle = title,
            navController = navController,
            entry = entry,
            authState = authState,
        )
    }
}

@Composable
private fun BenefitSignupContent(
    benefitItemId: Long,
    benefitItemTitle: String,
    navController: NavHostController,
    entry: NavBackStackEntry,
    authState: State<AuthViewModel.UiState>,
) {
    // The key holds item and session, so a new account starts a fresh signup form.
    val signupViewModel = viewModel<BenefitSignupViewModel>(
        key = "benefit-signup-${benefitItemId}-${authState.value.sessionIdentity}",
    )
    BenefitSignupScreen(
        benefitId = benefitItemId,
        benefitTitle = benefitItemTitle,
        viewModel = signupViewModel,
        onBack = { navController.popBackStack() },
        onSubmitted = { applyId, checkoutMode ->
            navigateToReservation(navController, entry, applyId, checkoutMode)
        },
    )
}

// Route content for the commerce order screen; signed-out users are sent to login.
@Composable
private fun AnimatedContentScope.commerceOrderRoute(
    controller: NavHostController,
    commerceModel: CommerceViewModel,
    context: Context,
    pay: WeChatPayViewModel,
    state: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    // Signed-out users are sent to login; a missing order id renders nothing.
    if (!state.value.isSignedIn) { LaunchedEffect(Unit) { controller.navigateToLogin() }; return }
    val orderId = entry.arguments?.getString("orderId") ?: return
    CommerceOrderScreen(orderId, commerceModel.controller, { controller.popBackStack() }, {
        // Payment starts only when the payment app is installed; otherwise an error message is
        // shown.
        if (WeChatPayService.isAvailable(context)) pay.purchaseCommerceOrder(it)
        else OperationFeedbackCenter.show("没有检测到微信，请先安装微信再支付", OperationFeedbackType.Error)
    })
}

@Composable
private fun AnimatedContentScope.commerceAddressesRoute(
    controller: NavHostController,
    commerceModel: CommerceViewModel,
    state: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    if (!state.value.isSignedIn) { LaunchedEffect(Unit) { controller.navigateToLogin() }; return }
    // Selecting an address only pops back; the chosen address is not passed through navigation
    // here.
    CommerceAddressesScreen(
        controller = commerceModel.controller,
        selecting = entry.arguments?.getBoolean("select") ?: false,
        onBack = { controller.popBackStack() },
        onSelected = { controller.popBackStack() },
    )
}

@Composable
private fun AnimatedContentScope.tripPlanListRoute(
    controller: NavHostController,
    state: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    // The list model key holds the session, so a new account loads its own plans.
    TripPlanListScreen(
        viewModel = viewModel<TripPlanListViewModel>(key = "trip-plans-${state.value.sessionIdentity}"),
        onPlanClick = { controller.navigate("tripPlanDetail/$it") },
        onCreateClick = { controller.navigate("tripPlanWizard") },
        onNewTrip = { controller.navigate("tripNew") },
        onBack = { controller.popBackStack() },
        onLogin = { controller.navigateToLogin() },
    )
}

@Composable
private fun AnimatedContentScope.trip40NewRoute(
    controller: NavHostController,
    state: State<AuthViewModel.UiState>,
    entry: NavBackStackEntry,
) {
    // Signed-out users are sent to login; the screen is keyed on the session.
    if (!state.value.isSignedIn) { LaunchedEffect(Unit) { controller.navigateToLogin() }; return }
    // Keyed on the session so the screen state resets when the signed-in user changes.
    key(state.value.sessionIdentity) {
        Trip40NewScreen(
            onBack = { controller.popBackStack() },
            onUnlock = { controller.navigate("route/$it") },
            onEditIndependently = { controller.navigate("membership") },
            onOpenCreatedTrip = { controller.openCreatedCloudTrip(it) },
        )
    }
}

/**
 * Turns a paid route id into a guide id through the API and opens its route page, optionally with
 * a follow-up action. One lookup runs at a time; the request id, the shown target, the session and
 * the token are captured so a result that arrives after any of them changed is dropped.
 */
private fun openPaidRoute(
    context: Context,
    scope: CoroutineScope,
    resolvingPaymentRoute: MutableState<Boolean>,
    uiState: State<AuthViewModel.UiState>,
    paymentRouteError: MutableState<String?>,
    paymentRouteRequestId: MutableState<Int>,
    target: PaymentSuccessTarget,
    authViewModel: AuthViewModel,
    navController: NavHostController,
    paymentSuccessTarget: MutableState<PaymentSuccessTarget?>,
    postPaymentRouteAction: MutableState<PostPaymentRouteAction?>,
    routeId: Int,
    nextStep: PostPaymentRouteAction.Kind?,
) {
    // A lookup already running ignores further taps.
    if (resolvingPaymentRoute.value) return

    // The token is read from storage, not from state; a signed-out state or a missing token shows
    // an error on the sheet instead of a lookup.
    val authToken = TokenStore.shared(context).readToken()
    if (!uiState.value.isSignedIn || authToken == null) {
        paymentRouteError.value = "账号有变化，请重新登录后再打开这条线路。"
        return
    }

    val boundSessionIdentity = uiState.value.sessionIdentity
    // Raising the id invalidates earlier lookups. Example: lookup 3 is running, the user taps view
    // orders, the id becomes 4, and lookup 3 finds the id changed and returns without navigating.
    paymentRouteRequestId.value += 1
    val requestId = paymentRouteRequestId.value
    paymentRouteError.value = null
    resolvingPaymentRoute.value = true
    scope.launch {
        try {
            // The token is passed explicitly, so the request uses the same token the later
            // comparison checks.
            val detail = ApiClient.service(context).nativeRouteDetail(routeId, ExplicitAuthToken(authToken))
            // checkNotNull throws IllegalStateException when no verified guide id exists; the
            // catch below turns that into the retry message.
            val guideId = checkNotNull(verifiedGuideIdForPaidRoute(routeId, detail)) { "Paid route ID mapping unavailable" }
            // Drop the result if a newer request, another target or another account took over meanwhile.
            if (
                requestId != paymentRouteRequestId.value ||
                paymentSuccessTarget.value != target ||
                authViewModel.uiState.value.sessionIdentity != boundSessionIdentity ||
                TokenStore.shared(context).readToken() != authToken
            ) {
                return@launch
            }
            // A null nextStep only opens the route; otherwise an action with route, guide, session
            // and kind is stored in postPaymentRouteAction before navigating.
            val postPaymentAction = nextStep?.let { kind ->
                PostPaymentRouteAction(
                    routeId = routeId,
                    guideId = guideId,
                    sessionIdentity = boundSessionIdentity,
                    kind = kind,
                )
            }
            postPaymentRouteAction.value = postPaymentAction
            // The sheet is cleared before navigating, so it does not stay over the route page.
            paymentSuccessTarget.value = null
            navController.navigate("route/$guideId") { launchSingleTop = true }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The error is shown only when this lookup is still the latest and its target is still
            // on screen.
            if (requestId == paymentRouteRequestId.value && paymentSuccessTarget.value == target) {
                paymentRouteError.value = "暂时没能打开这条线路，请稍后再试。"
            }
        } finally {
            // Only the latest lookup clears the busy flag, so an outdated one finishing late does
            // not hide a newer lookup's progress.
            if (requestId == paymentRouteRequestId.value) {
                resolvingPaymentRoute.value = false
            }
        }
    }
}

private fun navigateToOrders(
    controller: NavHostController,
    paymentRouteRequestId: MutableState<Int>,
    resolvingPaymentRoute: MutableState<Boolean>,
    paymentRouteError: MutableState<String?>,
    paymentSuccessTarget: MutableState<PaymentSuccessTarget?>,
) {
    // Raising the request id drops any running route lookup; the sheet state is reset before
    // navigating.
    paymentRouteRequestId.value += 1
    resolvingPaymentRoute.value = false
    paymentRouteError.value = null
    paymentSuccessTarget.value = null
    controller.navigate("orders")
}

private fun navigateToSearch(
    controller: NavHostController,
    paymentRouteRequestId: MutableState<Int>,
    resolvingPaymentRoute: MutableState<Boolean>,
    paymentRouteError: MutableState<String?>,
    paymentSuccessTarget: MutableState<PaymentSuccessTarget?>,
) {
    // Same reset as navigateToOrders before opening search, single top.
    paymentRouteRequestId.value += 1
    resolvingPaymentRoute.value = false
    paymentRouteError.value = null
    paymentSuccessTarget.value = null
    controller.navigate("search") { launchSingleTop = true }
}

private fun navigateToPrivacyReview(
    controller: NavHostController,
    privacyReviewRequested: MutableState<Boolean>,
) {
    // The flag is set before the privacy review page is opened.
    privacyReviewRequested.value = true
    controller.navigate("privacyReview")
}

internal fun dismissOptional(
    isRequired: Boolean,
    context: Context,
    config: AppUpdateConfig,
    appUpdateConfig: MutableState<AppUpdateConfig?>,
) {
    // A required update is left in place, so its dialog stays. An optional one records its version
    // code as dismissed in the prompt store and hides the dialog.
    if (!isRequired) {
        AppUpdatePromptStore.rememberDismissed(context, config.latestVersionCode)
        appUpdateConfig.value = null
    }
}

/**
 * Matches the route templates as registered, so 'giftRecord/{giftId}' is the template, not a
 * filled-in path; giftClaim is not in the set. Only applies when the new state is signed in.
 */
fun shouldCloseGiftFlowOnAccountSwitch(isSignedIn: Boolean, currentRoute: String?): Boolean =
    isSignedIn && currentRoute in setOf(
        "annualGift",
        "giftRoutes",
        "giftConfirm",
        "giftShare",
        "giftHistory",
        "giftRecord/{giftId}",
        "giftClaimResult",
    )

/**
 * Matches registered templates exactly, including the creation route with its full query pattern;
 * a template written differently here would not close its page.
 */
fun shouldCloseTripPlanFlowOnAccountSwitch(isSignedIn: Boolean, currentRoute: String?): Boolean =
    isSignedIn && currentRoute in setOf(
        "tripPlans",
        "tripPlanWizard",
        "tripPlanBlankCreate",
        "tripPlanDetail/{planId}",
        "tripPlanLegacy/{planId}",
        "tripPlanCreate/{routeId}/{routeTitle}?dayCount={dayCount}&distanceKm={distanceKm}&poiCount={poiCount}",
        "tripPlanOverview/{planId}",
        "tripPlanDayMap/{planId}/{dayId}?edit={edit}",
    )

/**
 * Signup, benefit signup and reservation pages close on any change into a signed-in state;
 * activity detail only when the previous state was also signed in. Example: signed out to signed
 * in on activityDetail/5 keeps the page; one account to another closes it.
 */
fun shouldCloseActivitySignupOnAccountSwitch(
    isSignedIn: Boolean,
    wasSignedIn: Boolean,
    currentRoute: String?,
): Boolean = isSignedIn && (
    currentRoute?.startsWith("activitySignup/") == true ||
        currentRoute?.startsWith("benefitSignup/") == true ||
        currentRoute?.startsWith("reservation/") == true ||
        (wasSignedIn && currentRoute?.startsWith("activityDetail/") == true)
    )

/**
 * A null receipt session never matches.
 */
fun poiCommentReceiptBelongsToSession(receiptSessionIdentity: Long?, currentSessionIdentity: Long): Boolean =
    receiptSessionIdentity != null && receiptSessionIdentity == currentSessionIdentity

// Huazhu booking targets are kept in a lookup table instead of being encoded into the route.
fun webRoute(url: String): String = if (isHuazhuBookingTarget(url)) {
    "web/${huazhuWebTargets.offer(url)}"
} else {
    "web/${Base64.encodeToString(url.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)}"
}

/**
 * Targets from the hotel table are taken out of it, so each can be opened once. Other targets are
 * Base64-decoded, and a decoded URL that is a hotel booking target is turned into an empty string,
 * so such URLs only open when they came through the table. A decode failure also yields an empty
 * string.
 */
fun decodeWebRouteTarget(encoded: String): String = if (encoded.startsWith("huazhu-")) {
    huazhuWebTargets.take(encoded).orEmpty()
} else {
    runCatching {
        String(Base64.decode(encoded, Base64.URL_SAFE or Base64.NO_WRAP))
    }.getOrDefault("").takeUnless(::isHuazhuBookingTarget).orEmpty()
}

/**
 * Example: creation id 7 with a wizard of id 5 below gives 5, so the wizard is popped too; any
 * other predecessor gives 7. A wizard route with a null id falls back to the creation id.
 */
fun tripPlanCreationPopDestination(
    creationDestinationId: Int,
    previousDestinationId: Int?,
    previousRoute: String?,
): Int = if (previousRoute == "tripPlanWizard") previousDestinationId ?: creationDestinationId else creationDestinationId

/**
 * Example: (3, null, 12) gives '?dayCount=3&poiCount=12'; all null gives an empty string, so the
 * base route is used without a query.
 */
internal fun tripPlanCreateSummaryQuery(dayCount: Int?, distanceKm: Int?, poiCount: Int?): String {
    val values = listOfNotNull(
        dayCount?.let { "dayCount=$it" },
        distanceKm?.let { "distanceKm=$it" },
        poiCount?.let { "poiCount=$it" },
    )
    return if (values.isEmpty()) "" else "?${values.joinToString("&")}"
}

/**
 * A blank title gets a fixed fallback; the summary falls back from subtitle to intro text, then to
 * a fixed text.
 */
private fun shareRoute(context: Context, route: RouteDetailData) {
    ShareCenter.share(
        ShareContent(
            type = ShareContentType.Route,
            id = route.id.toLong(),
            title = route.title.ifBlank { "平头路书自驾线路" },
            summary = route.subtitle.ifBlank { route.introText }.ifBlank { "查看自驾线路规划、游玩点和出行攻略。" },
            imageUrl = route.coverURL,
        ),
    )
}

private fun shareGift(context: Context, payload: GiftSharePayload) {
    // Plain text with subject and body, offered through a system chooser.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, payload.subject)
        putExtra(Intent.EXTRA_TEXT, payload.text)
    }
    context.startActivity(Intent.createChooser(intent, "发送领取凭证"))
}

private fun copyGiftClaimToken(
    context: Context,
    claimToken: String,
): Boolean {
    // A blank token returns false without any feedback.
    if (claimToken.isBlank()) {
        return false
    }

    // A missing clipboard service gives an error message and false.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    if (clipboard == null) {
        OperationFeedbackCenter.show(
            message = "暂时无法复制，请稍后重试",
            type = OperationFeedbackType.Error,
        )
        return false
    }
    return runCatching {
        val clip = ClipData.newPlainText("线路领取凭证", claimToken)
        // Mark the token as sensitive so the system clipboard preview hides it.
        clip.description.extras = PersistableBundle().apply {
            // The literal is the value of ClipDescription.EXTRA_IS_SENSITIVE; using the string
            // avoids depending on the API 33 constant.
            putBoolean("android.content.extra.IS_SENSITIVE", true)
        }
        // A failure here is caught by runCatching; the result decides both the returned value and
        // the message.
        clipboard.setPrimaryClip(clip)
    }.isSuccess.also { copied ->
        OperationFeedbackCenter.show(
            message = if (copied) "领取凭证已复制，请尽快发给朋友" else "领取凭证复制失败，请重试",
            type = if (copied) OperationFeedbackType.Success else OperationFeedbackType.Error,
        )
    }
}

/**
 * Only an 11-digit number starting with 1 is masked, for example 12345678901 becomes 123****8901;
 * anything else, including an empty phone, shows a generic account label.
 */
private fun maskedAccount(phone: String): String {
    val normalized = phone.takeIf { it.matches(Regex("^1\\d{10}$")) }
    return if (normalized != null) {
        "${normalized.take(3)}****${normalized.takeLast(4)}"
    } else {
        "当前登录账号"
    }
}

/**
 * Example: a captured 0, the route default when absent, is false even if the current identity is
 * 0; captured 42 with current 42 is true.
 */
fun routeSessionIsCurrent(
    capturedIdentity: Long?,
    currentIdentity: Long,
): Boolean = capturedIdentity != null && capturedIdentity > 0 && capturedIdentity == currentIdentity

fun NavController.navigateToLogin() {
    // launchSingleTop keeps repeated triggers from stacking several login pages.
    navigate("login") {
        launchSingleTop = true
    }
}

/**
 * Clears every page above main, keeping main, so no page of the expired session stays under login.
 */
fun NavController.openLoginAfterSessionExpired() {
    navigate("login") {
        popUpTo("main") {
            inclusive = false
        }
        launchSingleTop = true
    }
}

/**
 * Builds the path part of the routeMap and textGuide routes in the order assetNavArguments
 * declares; callers append the query. Example: 'routeMap/12/true/false/false/true/' followed by
 * two Base64 or '_' segments.
 */
internal fun assetRoute(
    prefix: String,
    route: RouteDetailData,
): String =
    listOf(
        prefix,
        route.id.toString(),
        route.isSignedIn.toString(),
        route.hasAccess.toString(),
        route.isFreeRoute.toString(),
        route.isPDFIncluded.toString(),
        encodeAssetValue(route.routeMapPreviewURL),
        encodeAssetValue(route.routeMapOriginalURL),
    ).joinToString("/")

// Encodes a value as a URL-safe path segment; "_" stands for a missing value.
private fun encodeAssetValue(value: String?): String =
    value?.toByteArray(Charsets.UTF_8)
        ?.let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }
        ?: "_"

/**
 * Reverses encodeAssetValue with the same flags; '_' and input that does not decode both give
 * null.
 */
private fun decodeAssetValue(value: String?): String? =
    value
        ?.takeIf { it != "_" }
        ?.let { runCatching { String(Base64.decode(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), Charsets.UTF_8) }.getOrNull() }

/**
 * Names and order match the segments written by assetRoute.
 */
private fun assetNavArguments(): List<NamedNavArgument> =
    listOf(
        navArgument("guideId") { type = NavType.IntType },
        navArgument("signedIn") { type = NavType.BoolType },
        navArgument("hasAccess") { type = NavType.BoolType },
        navArgument("freeRoute") { type = NavType.BoolType },
        navArgument("hasPdf") { type = NavType.BoolType },
        navArgument("previewUrl") { type = NavType.StringType },
        navArgument("originalUrl") { type = NavType.StringType },
    )

/**
 * Access state: access on a free route gives freeUnlocked, access on another route gives
 * journeyAccess, no access gives preview with the free flag.
 */
private fun NavBackStackEntry.toAssetRouteInfo(): RouteAssetRouteInfo? {
    val args = arguments ?: return null
    val signedIn = args.getBoolean("signedIn")
    val hasAccess = args.getBoolean("hasAccess")
    val freeRoute = args.getBoolean("freeRoute")
    val accessState =
        when {
            hasAccess && freeRoute -> RouteAccessState.freeUnlocked(signedIn)
            hasAccess -> RouteAccessState.journeyAccess(isSignedIn = signedIn)
            else -> RouteAccessState.preview(signedIn, freeRoute)
        }
    return RouteAssetRouteInfo(
        accessState = accessState,
        isPDFIncluded = args.getBoolean("hasPdf"),
        routeMapPreviewUrl = decodeAssetValue(args.getString("previewUrl")),
        routeMapOriginalUrl = decodeAssetValue(args.getString("originalUrl")),
    )
}

// Main tab host: wires the view models and effects and lays out the tab scaffold with its
// bottom bar, tab content and the booking host overlay.
@Composable
private fun MainTabs(
    authViewModel: AuthViewModel,
    homeViewModel: HomeViewModel,
    onRouteClick: (Int) -> Unit,
    onRouteClickWithGuide: (OfflineDownloadedRouteEntry.ExpiredWithoutGuide) -> Unit,
    onExploreSearch: () -> Unit,
    onExploreSearchSeason: (Int) -> Unit,
    onExploreMapOverview: () -> Unit,
    onOpenLogin: () -> Unit,
    onOpenMembership: () -> Unit,
    onOpenTripPlans: () -> Unit,
    onOpenMyRoutes: () -> Unit,
    onOpenOrders: () -> Unit,
    onOpenReservations: () -> Unit,
    onGiftClaimHint: () -> Unit,
    onGiftRedeemEntry: () -> Unit,
    onPersonalRoadConditions: () -> Unit,
    onOpenRoadCondition: (String) -> Unit,
    onOpenRoadConditionReport: () -> Unit,
    onOpenMyRoadReports: () -> Unit,
    onOpenProfileEdit: () -> Unit,
    onOpenHelp: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenAccountDeletion: () -> Unit,
    onSignOut: () -> Unit,
    onOpenWebPayload: (String) -> Unit,
    onOpenActivityDetail: (String) -> Unit,
    onOpenBenefitDetail: (String) -> Unit,
    onOpenBenefitRedemption: (Int) -> Unit,
    onOpenBenefitClaimHistory: () -> Unit,
    onOpenLegacyBenefits: () -> Unit,
    onOpenBenefitDisplay: (Int) -> Unit,
    tabIndex: Int,
    onTabIndexConsumed: () -> Unit,
) {
    // Both the auth state and the membership state are read through delegates, so this function
    // recomposes when either changes.
    val authState by authViewModel.uiState.collectAsState()
    val membershipState by homeViewModel.membership.collectAsState()
    val activeSessionIdentity by homeViewModel.membershipSessionIdentity.collectAsState()
    // The membership state is only shown when it was loaded for the current session.
    val homeMembershipState =
        visibleHomeMembershipState(
            loadedSessionIdentity = activeSessionIdentity,
            currentSessionIdentity = authState.sessionIdentity,
            state = membershipState,
        )
    // rememberSaveable keeps the selected tab across activity recreation.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    // Requests outside 0..3, including the -1 idle value, are ignored and left unconsumed.
    LaunchedEffect(tabIndex) {
        val tab = tabIndex
        if (tab in 0..3) {
            selectedTab = tab
            onTabIndexConsumed()
        }
    }
    // Membership loads when switching away from the home tab, or when the session changes while
    // another tab is shown; on tab 0 nothing is loaded here.
    LaunchedEffect(selectedTab, authState.isSignedIn, authState.sessionIdentity) {
        if (selectedTab != 0) {
            homeViewModel.loadMembership(
                isSignedIn = authState.isSignedIn,
                sessionIdentity = authState.sessionIdentity,
            )
        }
    }
    val listingsViewModel: ListingsViewModel = viewModel()
    // Catalog and booking models are keyed by session, so a new account gets fresh instances.
    val benefitViewModel: BenefitViewModel = viewModel(key = "benefit-catalog-${authState.sessionIdentity}")
    val hzBookingViewModel: HzBookingViewModel = viewModel(key = "tabs-hz-${authState.sessionIdentity}")
    val pageContext = LocalContext.current
    // Each tab change reports the tab's page; indices without a page are skipped.
    LaunchedEffect(selectedTab) {
        USAGE_TAB_PAGES.getOrNull(selectedTab)?.let { page ->
            UsageAnalytics.page(pageContext, page, force = true)
        }
    }
    val darkHomeChrome = shouldUseDarkHomeChrome(
        selectedTab = selectedTab,
        darkThemeEnabled = DisplayPreferenceStore.rememberDarkThemeEnabled(),
    )
    // The tab bar and container use a dark colour whenever the dark chrome is chosen.
    val tabBarBackground = if (darkHomeChrome) Color(0xFF121815) else PtlsColors.secondaryBackground
    val isOnline = rememberNetworkAvailable()

    // Status and navigation bar icons are switched to contrast with the chrome; nothing is
    // restored on dispose.
    DisposableEffect(darkHomeChrome) {
        val activity = pageContext as? Activity
        val window = activity?.window
        if (window != null) {
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            controller.isAppearanceLightStatusBars = !darkHomeChrome
            controller.isAppearanceLightNavigationBars = !darkHomeChrome
        }
        onDispose { }
    }

    // The Box lets the booking host draw over the whole scaffold.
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
                onSelected = { selectedTab = it },
                isDark = darkHomeChrome,
            )
        },
        containerColor = if (darkHomeChrome) Color(0xFF121815) else PtlsColors.pageBackground,
    ) { padding ->
        mainTabsContent(
            authViewModel = authViewModel,
            homeViewModel = homeViewModel,
            authState = authState,
            homeMembershipState = homeMembershipState,
            hzBookingViewModel = hzBookingViewModel,
            listingsViewModel = listingsViewModel,
            benefitViewModel = benefitViewModel,
            onRouteClick = onRouteClick,
            onRouteClickWithGuide = onRouteClickWithGuide,
            onExploreSearch = onExploreSearch,
            onExploreSearchSeason = onExploreSearchSeason,
            onExploreMapOverview = onExploreMapOverview,
            onOpenLogin = onOpenLogin,
            onOpenMembership = onOpenMembership,
            onOpenTripPlans = onOpenTripPlans,
            onOpenMyRoutes = onOpenMyRoutes,
            onOpenOrders = onOpenOrders,
            onOpenReservations = onOpenReservations,
            onGiftClaimHint = onGiftClaimHint,
            onGiftRedeemEntry = onGiftRedeemEntry,
            onPersonalRoadConditions = onPersonalRoadConditions,
            onOpenRoadCondition = onOpenRoadCondition,
            onOpenRoadConditionReport = onOpenRoadConditionReport,
            onOpenMyRoadReports = onOpenMyRoadReports,
            onOpenProfileEdit = onOpenProfileEdit,
            onOpenHelp = onOpenHelp,
            onOpenSettings = onOpenSettings,
            onOpenAccountDeletion = onOpenAccountDeletion,
            onSignOut = onSignOut,
            onOpenActivityDetail = onOpenActivityDetail,
            onOpenBenefitDetail = onOpenBenefitDetail,
            onOpenBenefitRedemption = onOpenBenefitRedemption,
            onOpenBenefitClaimHistory = onOpenBenefitClaimHistory,
            onOpenLegacyBenefits = onOpenLegacyBenefits,
            onOpenBenefitDisplay = onOpenBenefitDisplay,
            selectedTab = selectedTab,
            contentPadding = padding,
        )
        }
        // Signed-out users get no availability checks; the cache is tied to the session.
        HuazhuAvailabilityLifecycle(enabled = authState.isSignedIn, cacheAuthority = authState.sessionIdentity)
        HzBookingHost(
            viewModel = hzBookingViewModel,
            onOpenWeb = onOpenWebPayload,
        )
    }
}

// Scaffold content of the main tabs: shows the screen for the selected tab inside the padding.
@Composable
private fun mainTabsContent(
    authViewModel: AuthViewModel,
    homeViewModel: HomeViewModel,
    authState: AuthViewModel.UiState,
    homeMembershipState: HomeMembershipState,
    hzBookingViewModel: HzBookingViewModel,
    listingsViewModel: ListingsViewModel,
    benefitViewModel: BenefitViewModel,
    onRouteClick: (Int) -> Unit,
    onRouteClickWithGuide: (OfflineDownloadedRouteEntry.ExpiredWithoutGuide) -> Unit,
    onExploreSearch: () -> Unit,
    onExploreSearchSeason: (Int) -> Unit,
    onExploreMapOverview: () -> Unit,
    onOpenLogin: () -> Unit,
    onOpenMembership: () -> Unit,
    onOpenTripPlans: () -> Unit,
    onOpenMyRoutes: () -> Unit,
    onOpenOrders: () -> Unit,
    onOpenReservations: () -> Unit,
    onGiftClaimHint: () -> Unit,
    onGiftRedeemEntry: () -> Unit,
    onPersonalRoadConditions: () -> Unit,
    onOpenRoadCondition: (String) -> Unit,
    onOpenRoadConditionReport: () -> Unit,
    onOpenMyRoadReports: () -> Unit,
    onOpenProfileEdit: () -> Unit,
    onOpenHelp: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenAccountDeletion: () -> Unit,
    onSignOut: () -> Unit,
    onOpenActivityDetail: (String) -> Unit,
    onOpenBenefitDetail: (String) -> Unit,
    onOpenBenefitRedemption: (Int) -> Unit,
    onOpenBenefitClaimHistory: () -> Unit,
    onOpenLegacyBenefits: () -> Unit,
    onOpenBenefitDisplay: (Int) -> Unit,
    selectedTab: Int,
    contentPadding: PaddingValues,
) {
    // Keyed on the membership state, so the hotel booking trigger gets the current member and
    // identity flags.
    val openHotelBooking = remember(homeMembershipState, hzBookingViewModel) {
        {
            // Keyed on the membership state, so the trigger receives the current member and
            // identity flags.
            hzBookingViewModel.trigger(
                homeMembershipState.isActiveMember(),
                homeMembershipState.isIdentityKnown()
            )
        }
    }
    // The scaffold padding keeps tab content clear of the top notice and the bottom bar.
    Box(modifier = Modifier.padding(contentPadding)) {
        // Tabs 0 to 2 are home, activities and benefits; any other value, including 3, shows the
        // profile.
        when (selectedTab) {
            0 ->
                HomeScreen(
                    homeViewModel,
                    authState.isSignedIn,
                    authState.sessionIdentity,
                    onRouteClick,
                    onOpenActivityDetail,
                    onOpenBenefitDetail,
                    onRouteClickWithGuide,
                    onExploreSearch,
                    onExploreMapOverview,
                    onOpenTripPlans,
                    openHotelBooking,
                    onOpenRoadConditionReport,
                    onPersonalRoadConditions,
                    onOpenRoadCondition,
                    onExploreSearchSeason,
                    onOpenMembership
                )
            // The activities tab reuses the activity detail callback for its items.
            1 -> ActivityListScreen(listingsViewModel, onOpenActivityDetail)
            2 ->
                BenefitCatalogScreen(
                    benefitViewModel.controller,
                    homeMembershipState,
                    onOpenBenefitRedemption,
                    onOpenBenefitClaimHistory,
                    onOpenLegacyBenefits,
                    onOpenMembership,
                    onOpenBenefitDisplay
                )
            else -> {
                // The profile summary model comes from the store of the main entry that hosts the
                // tabs.
                val summaryViewModel: ProfileSummaryViewModel = viewModel()
                ProfileScreen(
                    authViewModel,
                    summaryViewModel,
                    onOpenLogin,
                    onOpenMembership,
                    onOpenTripPlans,
                    onOpenMyRoutes,
                    onOpenOrders,
                    onOpenReservations,
                    openHotelBooking,
                    onPersonalRoadConditions,
                    onOpenMyRoadReports,
                    onOpenProfileEdit,
                    onOpenHelp,
                    onOpenSettings,
                    onGiftClaimHint,
                    onGiftRedeemEntry,
                    onOpenAccountDeletion,
                    onSignOut,
                    onExtraClick = onOpenBenefitClaimHistory,
                )
            }
        }
    }
}

/**
 * Example: '3,1,x,0,3' gives [3, 1]: non-numbers and non-positive values are dropped and
 * duplicates removed, keeping first order; '_' or null gives an empty list.
 */
fun parseDayIndices(value: String?): List<Int> =
    value
        ?.takeUnless { it == "_" }
        ?.split(',')
        ?.mapNotNull { it.toIntOrNull()?.takeIf { day -> day > 0 } }
        ?.distinct()
        ?: emptyList()

/**
 * Only routeMap pages get a 72 dp offset; every other route gets null.
 */
fun assetPageConnectivityBarOffset(route: String?): Dp? =
    when {
        route?.startsWith("routeMap/") == true -> 72.dp
        else -> null
    }

// 关闭 app 意味着整个进程退出，而不是仅仅回到上一个页面。
internal fun closeAppAndExitProcess(context: Context) {
    (context as? Activity)?.finishAffinity()
    // finishAffinity closes this task's activities first; the process is killed 350 ms later from
    // the main looper.
    Handler(Looper.getMainLooper()).postDelayed(
        { Process.killProcess(Process.myPid()) },
        350
    )
}

// Tab 3 always uses the dark chrome; the home tab only when the dark theme is on.
fun shouldUseDarkHomeChrome(selectedTab: Int, darkThemeEnabled: Boolean): Boolean =
    selectedTab == 3 || (selectedTab == 0 && darkThemeEnabled)

/**
 * Handles session events for the root scaffold; it holds the auth model and the nav controller for
 * as long as the collection runs.
 */
private class PtlsAppScaffoldSessionCollector(
    private val authViewModel: AuthViewModel,
    private val navController: NavHostController,
) : FlowCollector<SessionCenter.Event> {
    override suspend fun emit(value: SessionCenter.Event) {
        when (value) {
            SessionCenter.Event.LoginNeededHint -> OperationFeedbackCenter.show(
                "该功能需要登录后使用，请先登录",
                OperationFeedbackType.Warning,
            )
            SessionCenter.Event.SessionExpired -> {
                // The message and the login redirect happen only when onSessionExpired returns
                // true.
                if (authViewModel.onSessionExpired()) {
                    OperationFeedbackCenter.show("登录已过期，请重新登录", OperationFeedbackType.Error)
                    navController.openLoginAfterSessionExpired()
                }
            }
        }
    }
}

/**
 * Turns payment events into UI effects: confirmation dialogs, starting the payment app, messages
 * and handling of verified results.
 */
private class PtlsAppScaffoldPaymentCollector(
    private val paymentViewModel: WeChatPayViewModel,
    private val context: Context,
    private val commercePaymentConfirmationDelegate: MutableState<CommercePaymentConfirmation?>,
    private val reservationPaymentConfirmationDelegate: MutableState<ReservationPaymentConfirmation?>,
    private val currentBenefitsDelegate: State<BenefitViewModel>,
    private val currentCommerceOrderIdDelegate: State<String>,
    private val currentCommerceViewModelDelegate: State<CommerceViewModel>,
    private val paymentRouteRequestIdDelegate: MutableState<Int>,
    private val resolvingPaymentRouteDelegate: MutableState<Boolean>,
    private val paymentRouteErrorDelegate: MutableState<String?>,
    private val paymentSuccessTargetDelegate: MutableState<PaymentSuccessTarget?>,
) : FlowCollector<WeChatPayUiEvent> {
    override suspend fun emit(value: WeChatPayUiEvent) {
        when (value) {
            // The commerce confirmation comes from the model for the current session; a
            // reservation confirmation arrives inside the event.
            WeChatPayUiEvent.ConfirmCommerce -> commercePaymentConfirmationDelegate.value = paymentViewModel.commerceConfirmationForCurrentSession()
            is WeChatPayUiEvent.ConfirmReservation -> reservationPaymentConfirmationDelegate.value = value.confirmation
            is WeChatPayUiEvent.Launch -> {
                // takeLaunchToken returns null when no launch token is available for this order
                // number; the event is then dropped without a message.
                val token = paymentViewModel.takeLaunchToken(value.params.outOrderNo) ?: return
                WeChatPayService.pay(context, value.params, token)
                    .onSuccess { OperationFeedbackCenter.show("已打开微信支付，付完款回到 App 会自动确认订单结果。", OperationFeedbackType.Warning) }
                    .onFailure { OperationFeedbackCenter.show(it.userVisibleMessage("没能打开微信，请稍后再试。"), OperationFeedbackType.Error) }
            }
            is WeChatPayUiEvent.Message -> OperationFeedbackCenter.show(
                value.text,
                if (value.isError) OperationFeedbackType.Error else OperationFeedbackType.Warning,
            )
            is WeChatPayUiEvent.Verified -> {
                // Results the model will not show are dropped first.
                if (!paymentViewModel.canShowVerification(value.result.outOrderNo)) return
                // Benefit results are handed to the current benefit controller only, without a
                // success sheet.
                if (value.result.benefitV2) {
                    currentBenefitsDelegate.value.controller.verified(value.result)
                    return
                }
                // Reload the commerce order currently on screen once its payment is verified.
                if (value.result.productType == "04" &&
                    value.result.productId?.let(::isCommerceOrderId) == true &&
                    currentCommerceOrderIdDelegate.value == value.result.productId
                ) {
                    // The non-null assertion holds because the check above required a non-null
                    // product id.
                    currentCommerceViewModelDelegate.value.controller.loadOrder(value.result.productId!!)
                }
                // Before a success sheet is shown, the route lookup state is reset as
                // navigateToOrders does, so a lookup from an earlier sheet drops its result.
                if (value.result.shouldShowSuccessSheet()) {
                    paymentRouteRequestIdDelegate.value += 1
                    resolvingPaymentRouteDelegate.value = false
                    paymentRouteErrorDelegate.value = null
                    paymentSuccessTargetDelegate.value = value.result.successTarget()
                } else {
                    OperationFeedbackCenter.show(value.result.message, value.result.feedback().tone)
                }
            }
        }
    }
}

/**
 * 跳转到登录页面
 */
private suspend fun redirectToLogin(navController: NavHostController) {
    navController.navigateToLogin()
}

// A stale or signed-out profile edit entry leaves the stack.
private suspend fun sessionIdentityGuard(controller: NavHostController) {
    // The entry is simply popped, returning to the page that opened it.
    controller.popBackStack()
}

// Signed-out users who reach an editor or plan page land on the trip plan list, which offers login.
private suspend fun redirectSignedOutToCatalog(controller: NavHostController) {
    // The plan list replaces the current entry, whose id is read inside the builder before the
    // navigation runs.
    controller.navigate("tripPlans") {
        controller.currentDestination?.id?.let { popUpTo(it) { inclusive = true } }
        launchSingleTop = true
    }
}
/**
 * Three names for the same redirect, one per signed-out destination.
 */
private suspend fun redirectSignedOutTripEditorToCatalog(controller: NavHostController) = redirectSignedOutToCatalog(controller)
private suspend fun redirectSignedOutTripPlanToCatalog(controller: NavHostController) = redirectSignedOutToCatalog(controller)
private suspend fun redirectSignedOutRouteEditorToCatalog(controller: NavHostController) = redirectSignedOutToCatalog(controller)

private fun ptlsAppScaffoldOpenCreatedCloudTrip(controller: NavHostController, tripId: String) =
    controller.openCreatedCloudTrip(tripId)

// Opens a day's detail page with the same values as the schedule map (whose page it opens) and its
// counts; a missing count travels as -1.
private fun NavHostController.navigateToDayDetail(guideId: Int, day: JourneyDayItem, route: RouteDetailData, isSignedIn: Boolean, identity: Long) {
    // Locked preview days are joined as a comma list for the lockedDays argument.
    val lockedDays = route.previewDays.filter { it.locked }.joinToString(",") { it.dayIndex.toString() }
    // The path and query must match the dayDetail template: dayPath first, then the extra flags
    // and counts.
    navigate(
        "dayDetail/$guideId/${route.mainJourneyId?.let(Uri::encode) ?: "_"}/${Uri.encode(day.id)}/${day.dateId?.let(Uri::encode) ?: "_"}/" +
            "${day.journeyType ?: 0}/${day.dayIndex}/$isSignedIn/${route.hasAccess}/${day.firstDayFullPreview}" +
            "?nativeRouteId=${route.routeId}&dayTitle=${Uri.encode(day.title.ifBlank { "_" })}" +
            "&mileageText=${Uri.encode(day.mileageText.ifBlank { "_" })}&drivingDurationText=${Uri.encode(day.drivingDurationText.ifBlank { "_" })}" +
            "&totalCount=${route.totalDayCount}&dayUnlocked=${!day.locked}&lockedDays=${Uri.encode(lockedDays)}" +
            "&playUnit=${routeUsesPlayUnit(route)}&sessionIdentity=$identity&isFreeRoute=${route.isFreeRoute}" +
            "&isMembershipUnlocked=${route.accessState.isMembershipUnlocked}&freePoiCount=${day.freePoiCount ?: -1}" +
            "&paidPoiCount=${day.paidPoiCount ?: -1}&boardCount=${day.boardCount ?: -1}&wordCount=${day.wordCount ?: -1}"
    )
}

/**
 * Used when an entry belongs to another session: everything above main is popped and the route
 * page is opened fresh, which removes the stale entry.
 */
private fun NavHostController.navigateToGuide(guideId: Int) {
    navigate("route/$guideId") {
        popUpTo("main") {
            inclusive = false
        }
        launchSingleTop = true
    }
}

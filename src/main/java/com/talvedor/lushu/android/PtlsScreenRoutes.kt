/*
 * Registers NavHost destinations and ties each screen's callbacks to string routes on
 * navController. Auth state is read through authState.value inside each destination, so sign-in
 * checks and the session part of view-model keys follow the current login on every recomposition.
 * Free-text route segments go through Uri.encode before navigating. Numbers come back either as
 * typed NavType arguments or as strings parsed with toIntOrNull. Shared view models come from the
 * activity store through sharedViewModel, while per-page ones belong to their back-stack entry.
 */
package com.talvedor.lushu.android

import com.talvedor.lushu.android.core.config.PrivacyConsentStore
import com.talvedor.lushu.android.ui.components.OperationFeedbackCenter
import com.talvedor.lushu.android.ui.components.OperationFeedbackType
import com.talvedor.lushu.android.core.map.AMapBootstrap
import com.talvedor.lushu.android.core.push.GetuiBootstrap
import com.talvedor.lushu.android.features.privacy.PrivacyWithdrawalFlow
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.currentStateAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import com.talvedor.lushu.android.features.auth.AuthViewModel
import com.talvedor.lushu.android.features.benefits.BenefitDisplayScreen
import com.talvedor.lushu.android.features.benefits.BenefitViewModel
import com.talvedor.lushu.android.features.help.HelpDetailScreen
import com.talvedor.lushu.android.features.help.HelpScreen
import com.talvedor.lushu.android.features.home.HomeViewModel
import com.talvedor.lushu.android.features.home.map.HomeOverviewMapScreen
import com.talvedor.lushu.android.features.home.visibleHomeMembershipState
import com.talvedor.lushu.android.features.listings.ActivitySignupViewModel
import com.talvedor.lushu.android.features.listings.BenefitListScreen
import com.talvedor.lushu.android.features.listings.LegacyActivitySignupScreen
import com.talvedor.lushu.android.features.listings.ListingDetailScreen
import com.talvedor.lushu.android.features.listings.ListingKind
import com.talvedor.lushu.android.features.offline.OfflineAssetKind
import com.talvedor.lushu.android.features.offline.OfflineDownloadedRouteEntry
import com.talvedor.lushu.android.features.offline.OfflineManagementScreen
import com.talvedor.lushu.android.features.offline.OfflineManagementViewModel
import com.talvedor.lushu.android.features.payment.WeChatPayViewModel
import com.talvedor.lushu.android.features.profile.AboutScreen
import com.talvedor.lushu.android.features.profile.AccountDeletionScreen
import com.talvedor.lushu.android.features.profile.SettingsScreen
import com.talvedor.lushu.android.features.roadconditions.MyRoadReportsScreen
import com.talvedor.lushu.android.features.roadconditions.RoadConditionDetailScreen
import com.talvedor.lushu.android.features.roadconditions.RoadConditionListScreen
import com.talvedor.lushu.android.features.roadconditions.RoadConditionReportScreen
import com.talvedor.lushu.android.features.search.SearchScreen
import com.talvedor.lushu.android.features.terms.primaryLegalDocuments
import com.talvedor.lushu.android.features.tripplans.TripPlanBlankCreateScreen
import com.talvedor.lushu.android.features.tripplans.TripPlanCreateScreen
import com.talvedor.lushu.android.features.tripplans.TripPlanDetailV5Screen
import com.talvedor.lushu.android.features.tripplans.TripPlanWizardScreen

/**
 * The destinations that MainActivity's NavHost navigates to and has no body for: search, the
 * overview map, help, settings and account, road conditions, activities, the benefit pages, the trip
 * plan wizard and its creation and detail pages, and offline management. Pages of an account are
 * for a signed-in user only, and their view models are keyed by the session, so a new login starts
 * fresh. expiredOfflineEntry is the scaffold's holder for an opened offline route that has expired.
 */
internal fun NavGraphBuilder.ptlsScreenRoutes(
    navController: NavHostController,
    authViewModel: AuthViewModel,
    authState: State<AuthViewModel.UiState>,
    paymentViewModel: WeChatPayViewModel,
    expiredOfflineEntry: MutableState<OfflineDownloadedRouteEntry.ExpiredWithoutGuide?>,
    onCheckUpdate: () -> Unit = {},
) {
    // The Boolean from popBackStack is discarded, because callers only need the pop.
    val back: () -> Unit = { navController.popBackStack() }
    val openRoute: (Int) -> Unit = { navController.navigate("route/$it") }
    val openWeb: (String) -> Unit = { navController.navigate(webRoute(it)) }
    // launchSingleTop keeps a second membership entry off the stack when membership is already on
    // top, for example after two quick taps.
    val openMembership: () -> Unit = { navController.navigate("membership") { launchSingleTop = true } }
    val openLogin: () -> Unit = { navController.navigateToLogin() }
    // This is a lambda rather than a value. Each destination calls session() while composing, so
    // keys pick up the current login's identity, not the one present when the graph was built.
    val session = { authState.value.sessionIdentity }

    // season is optional, and a missing or non-numeric value reaches SearchScreen as null. guideId
    // is appended only when a route context exists. For example, id "a b" with no context gives
    // poiDetail/a%20b.
    composable("search?season={season}", navArgs("season" to null)) { entry ->
        SearchScreen(
            viewModel = viewModel(),
            initialSeason = entry.arguments?.getString("season")?.toIntOrNull(),
            onBack = back,
            onRouteClick = openRoute,
            // A POI found inside a route opens with that route as its guide.
            onPoiClick = { poiId, context ->
                navController.navigate("poiDetail/${Uri.encode(poiId)}" + context?.let { "?guideId=${it.routeId}" }.orEmpty())
            },
        )
    }
    // The session in the key gives a new view model after a login change, even though the
    // back-stack entry is the same one.
    composable("overviewMap") { entry ->
        HomeOverviewMapScreen(
            viewModel = viewModel(key = "overview-map-${session()}"),
            // Active while this entry is resumed, so coming back to it checks access again.
            active = entry.lifecycle.currentStateAsState().value.isAtLeast(Lifecycle.State.RESUMED),
            onBack = back,
            onRouteClick = openRoute,
            onMembershipClick = openMembership,
            onNeedLogin = openLogin,
            onPoiClick = { poiId, guideId -> navController.navigate("poiDetail/${Uri.encode(poiId)}?guideId=$guideId") },
        )
    }
    // Ids are encoded so that a slash or space stays inside the single {articleId} segment.
    composable("help") { HelpScreen(onBack = back, onOpenArticle = { navController.navigate("helpDetail/${Uri.encode(it)}") }) }
    // A missing argument becomes an empty id; the page still opens.
    composable("helpDetail/{articleId}") { HelpDetailScreen(it.arguments?.getString("articleId").orEmpty(), back) }
    composable("settings") {
        // Read while composing, because the push toggle and the privacy withdrawal below both need
        // a Context later, outside composition.
        val context = LocalContext.current
        // Index 0 is used as the user agreement and index 1 as the privacy policy, so
        // primaryLegalDocuments must keep that order and hold at least two entries. During
        // withdrawal, the signOut step reports success by reading uiState right after signOut().
        // withdrawMapConsent re-runs AMapBootstrap.initialize, which re-reads the consent store,
        // so once the consent has been cleared it reports not ready. Only a Failed result is
        // shown, as an error message.
        SettingsScreen(
            isLoggedIn = authState.value.isSignedIn,
            onBack = back,
            onProfileEdit = { navController.navigate("profileEdit/${session()}") },
            onUserAgreement = { openWeb(primaryLegalDocuments[0].url) },
            onPrivacyPolicy = { openWeb(primaryLegalDocuments[1].url) },
            onAbout = { navController.navigate("about") },
            onSignOut = { authViewModel.signOut() },
            onAccountDelete = { navController.navigate("accountDelete") },
            onOfflineManagement = { navController.navigate("offlineManagement") },
            onOpenLegalDocument = openWeb,
            onPushToggle = { setPushOptIn(context, it) },
            onCheckUpdate = onCheckUpdate,
            onWithdrawPrivacy = {
                val result = PrivacyWithdrawalFlow.run(
                    signedIn = authState.value.isSignedIn,
                    signOut = { authViewModel.signOut(); !authViewModel.uiState.value.isSignedIn },
                    clearConsent = { PrivacyConsentStore.withdraw(context) },
                    withdrawMapConsent = { AMapBootstrap.initialize(context) },
                    withdrawPushConsent = { GetuiBootstrap.withdrawPrivacy(context) },
                    quitApp = { closeAppAndExitProcess(context) },
                )
                if (result is PrivacyWithdrawalFlow.Result.Failed) OperationFeedbackCenter.show(result.message, OperationFeedbackType.Error)
            },
        )
    }
    // Same index rule as settings: 0 for the agreement, 1 for the policy, and openWeb for any
    // other link.
    composable("about") {
        AboutScreen(back, { openWeb(primaryLegalDocuments[0].url) }, { openWeb(primaryLegalDocuments[1].url) }, openWeb)
    }
    composable("accountDelete") {
        // RedirectToLogin returns Unit, so this line calls it and ends the destination's content
        // there, and the page below is never composed.
        if (!authState.value.isSignedIn) return@composable RedirectToLogin(navController)
        // Leaving first, so the signed-out state never reaches this page's login redirect.
        val toMain = { navController.popBackStack("main", inclusive = false) }
        // inclusive = false leaves main itself as the new top entry.
        AccountDeletionScreen(
            viewModel = viewModel(key = "account-delete-${session()}"),
            onBack = back,
            onSignOutInstead = { toMain(); authViewModel.signOut() },
            onDeleted = { toMain(); authViewModel.onAccountDeleted() },
        )
    }
    // Ids are encoded to stay in one {id} segment. Both the public list and the user's own reports
    // use this callback.
    val openRoadCondition: (String) -> Unit = { navController.navigate("roadCondition/${Uri.encode(it)}") }
    // The list has no sign-in guard; reporting goes through openRoadConditionReport, which
    // receives authState.
    composable("roadConditions") {
        RoadConditionListScreen(
            viewModel = viewModel(),
            onBack = back,
            onItemClick = openRoadCondition,
            onReport = { navController.openRoadConditionReport(authState) },
            loggedIn = authState.value.isSignedIn,
        )
    }
    composable("roadCondition/{id}") { entry ->
        val id = entry.arguments?.getString("id").orEmpty()
        // Keyed by id and session, so two conditions on the stack never share state, and neither
        // does one condition across a login change.
        RoadConditionDetailScreen(
            id = id,
            loggedIn = authState.value.isSignedIn,
            viewModel = viewModel(key = "road-condition-$id-${session()}"),
            onBack = back,
            onLoginRequired = openLogin,
        )
    }
    composable("roadConditionReport") {
        if (!authState.value.isSignedIn) return@composable RedirectToLogin(navController)
        // back fills both callback slots, so either one pops this page.
        RoadConditionReportScreen(viewModel(key = "road-report-${session()}"), back, back)
    }
    composable("myRoadReports") {
        if (!authState.value.isSignedIn) return@composable RedirectToLogin(navController)
        MyRoadReportsScreen(viewModel(key = "my-road-reports-${session()}"), back, openRoadCondition)
    }
    // A missing or non-numeric id ends the destination with no content. The trailing lambda passes
    // the id and the launch result to activitySignupLaunched.
    composable("activityDetail/{id}") { entry ->
        val id = entry.arguments?.getString("id")?.toLongOrNull() ?: return@composable
        ListingDetailScreen(id, ListingKind.Activity, viewModel(), back) { activitySignupLaunched(navController, id, it) }
    }
    // Only activityId is typed, as a Long. Title, dates and headcount arrive as strings, each in
    // its own path segment.
    composable(
        "activitySignup/{activityId}/{title}/{dates}/{headcount}",
        navArgs("activityId" to NavType.LongType),
    ) { entry ->
        if (!authState.value.isSignedIn) return@composable RedirectToLogin(navController)
        // With no arguments, nothing is shown.
        val args = entry.arguments ?: return@composable
        val activityId = args.getLong("activityId")
        // Keyed by activity and session, so form state never carries over from another activity or
        // another login.
        val viewModel: ActivitySignupViewModel = viewModel(key = "activity-signup-$activityId-${session()}")
        // "-" stands for an empty date range or headcount.
        fun text(key: String) = args.getString(key)?.takeUnless { it == "-" }.orEmpty()
        LegacyActivitySignupScreen(
            activityId = activityId,
            activityTitle = text("title"),
            viewModel = viewModel,
            onBack = back,
            onSubmitted = { applyId, checkout -> activitySignupApplied(viewModel, navController, entry, applyId, checkout) },
            dateRangeText = text("dates"),
            progressText = text("headcount"),
        )
    }
    // The benefit and commerce view models are activity-scoped and keyed by session. The third
    // sharedViewModel() is activity-scoped with no key, and paymentViewModel is the scaffold's
    // own.
    composable("benefitV2/{id}", navArgs("id" to NavType.IntType)) { entry ->
        // The scaffold's session-keyed ones.
        val benefits: BenefitViewModel = sharedViewModel(benefitSessionKey(session()))
        val paying = paymentViewModel.isCreatingOrder.collectAsState()
        // derivedStateOf turns isCreatingOrder into its negation, and remember keeps one derived
        // object for this entry, so readers are told only when the flag flips.
        benefitDetailContent(
            entry, navController, authState, sharedViewModel(commerceSessionKey(session())), benefits, sharedViewModel(),
            benefits.controller.state.collectAsState(), paymentViewModel,
            remember { derivedStateOf { !paying.value } }, LocalContext.current,
        )
    }
    // A missing id falls back to 0 and is passed on unchanged.
    composable("benefitDisplay/{id}", navArgs("id" to NavType.IntType)) { entry ->
        BenefitDisplayScreen(entry.arguments?.getInt("id") ?: 0, viewModel(), back)
    }
    composable("legacyBenefits") {
        // Activity-scoped, so the membership loaded here is shared with every other
        // sharedViewModel<HomeViewModel>() caller.
        val home: HomeViewModel = sharedViewModel()
        val auth = authState.value
        // Restarts whenever sign-in or the session identity changes, so a login or logout reloads
        // membership for the new session.
        LaunchedEffect(auth.isSignedIn, auth.sessionIdentity) { home.loadMembership(auth.isSignedIn, auth.sessionIdentity) }
        // Both the session the membership was loaded for and the current one are passed, so data
        // from an earlier session can be told apart.
        BenefitListScreen(
            viewModel = viewModel(),
            membership = visibleHomeMembershipState(
                loadedSessionIdentity = home.membershipSessionIdentity.collectAsState().value,
                currentSessionIdentity = auth.sessionIdentity,
                state = home.membership.collectAsState().value,
            ),
            onItemClick = { navController.navigate("benefitSignup/$it") },
            onMembershipClick = openMembership,
            onStripClick = openLogin,
        )
    }
    // Plan ids are Long here but travel as a string through openCreatedCloudTrip.
    val openPlan: (Long) -> Unit = { navController.openCreatedCloudTrip(it.toString()) }
    composable("tripPlanWizard") {
        // The wizard has no sign-in guard and leaves login to onLoginRequired. The official path
        // encodes the title and passes day count, distance (metres divided by 1000) and POI count,
        // each null when the route has no metrics.
        TripPlanWizardScreen(
            viewModel = viewModel(key = "trip-plan-wizard-${session()}"),
            paymentViewModel = paymentViewModel,
            onBack = back,
            onOfficialNext = { route ->
                val metrics = route.metrics
                navController.navigate(
                    "tripPlanCreate/${route.id}/${Uri.encode(route.title)}" +
                        tripPlanCreateSummaryQuery(metrics?.dayCount, metrics?.distanceMeters?.div(1000), metrics?.poiCount),
                )
            },
            onBlankNext = { navController.navigate("tripPlanBlankCreate") },
            onLoginRequired = openLogin,
            onMembershipRequested = openMembership,
        )
    }
    composable("tripPlanBlankCreate") {
        if (!authState.value.isSignedIn) return@composable RedirectToLogin(navController)
        TripPlanBlankCreateScreen(viewModel(key = "trip-plan-blank-${session()}"), back, openPlan, openMembership)
    }
    // The three query arguments default to null and are read as strings, so an absent or
    // non-integer value gives null. For example, distanceKm=abc reaches the screen as null.
    composable(
        "tripPlanCreate/{routeId}/{routeTitle}?dayCount={dayCount}&distanceKm={distanceKm}&poiCount={poiCount}",
        navArgs("routeId" to NavType.IntType, "dayCount" to null, "distanceKm" to null, "poiCount" to null),
    ) { entry ->
        if (!authState.value.isSignedIn) return@composable RedirectToLogin(navController)
        val args = entry.arguments ?: return@composable
        val routeId = args.getInt("routeId")
        TripPlanCreateScreen(
            routeId = routeId,
            routeTitle = args.getString("routeTitle").orEmpty(),
            dayCount = args.getString("dayCount")?.toIntOrNull(),
            distanceKm = args.getString("distanceKm")?.toIntOrNull(),
            poiCount = args.getString("poiCount")?.toIntOrNull(),
            viewModel = viewModel(key = "trip-plan-create-$routeId-${session()}"),
            onBack = back,
            onCreated = openPlan,
        )
    }
    composable("tripPlanDetail/{planId}", navArgs("planId" to NavType.LongType)) { entry ->
        if (!authState.value.isSignedIn) return@composable RedirectToLogin(navController)
        val planId = entry.arguments?.getLong("planId") ?: return@composable
        // The editor route reuses the planId from the arguments. The map callbacks use the ids the
        // screen passes back.
        TripPlanDetailV5Screen(
            planId = planId,
            viewModel = viewModel(key = "trip-plan-detail-$planId-${session()}"),
            onBack = back,
            onDayMapClick = { plan, day, edit -> navController.navigate("tripPlanDayMap/$plan/$day?edit=$edit") },
            onOverviewMapClick = { navController.navigate("tripPlanOverview/$it") },
            onLearnMoreMembership = openMembership,
            onOpenEditor = { navController.navigate("tripEditor/$planId") },
        )
    }
    composable("offlineManagement") {
        // Keyed by session like the other account pages, so a login change starts from a fresh
        // state.
        val viewModel: OfflineManagementViewModel = viewModel(key = "offline-management-${session()}")
        // Downloads and deletions made on other pages show when this page comes back.
        LaunchedEffect(viewModel) { viewModel.refresh() }
        // Bound to this composition, so a route or asset opening that is still running is
        // cancelled when the page leaves composition.
        val scope = rememberCoroutineScope()
        val context = LocalContext.current
        // Opening a route and supplementing a partial download share launchDownloadedRoute, which
        // also receives the expired-entry holder.
        val openDownloaded: (Int) -> Unit = {
            launchDownloadedRoute(scope, authState, context, authViewModel, navController, expiredOfflineEntry, it)
        }
        // Curried: the asset kind is fixed first, and the returned lambda takes the route id from
        // the screen.
        val openAsset = { kind: OfflineAssetKind ->
            { routeId: Int -> launchDownloadedAsset(scope, authState, context, authViewModel, navController, expiredOfflineEntry, routeId, kind) }
        }
        OfflineManagementScreen(
            state = viewModel.state.collectAsState().value,
            onDelete = OfflineDeleteAction(viewModel),
            onPauseOrCancel = OfflinePauseOrCancelAction(viewModel),
            // The route page holds the download entry that completes a partial package.
            onSupplementDownload = openDownloaded,
            onCheckUpdate = OfflineCheckForUpdateAction(viewModel),
            onBack = back,
            onOpenRoute = openDownloaded,
            onTextGuide = openAsset(OfflineAssetKind.TEXT_GUIDE),
            onHdMap = openAsset(OfflineAssetKind.HIGH_RESOLUTION_MAP),
        )
    }
}

// The scaffold keeps its shared view models in the activity's store; inside a destination a plain
// viewModel() would make the entry its own.
@Composable
private inline fun <reified T : ViewModel> sharedViewModel(key: String? = null): T =
    viewModel(LocalContext.current as ViewModelStoreOwner, key)

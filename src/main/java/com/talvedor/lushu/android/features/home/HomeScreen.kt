/*
 * Builds the home page as a single LazyColumn whose sections are all read from HomeViewModel state
 * flows and laid out in a fixed order: header, search and seasons, quick entries, notices,
 * membership banner, downloaded routes, featured routes and paged recommendations. Membership and
 * overview-map access are passed through the session-identity checks before any section sees them.
 * Loading starts from a LaunchedEffect keyed on sign-in and session, and the retry taps call the
 * same load. The location chip, the permission primer, the system permission launcher and an
 * ON_RESUME observer share the locationDenied and showLocationPrimer holders. Scrolling near the
 * end asks the view model for the next recommend page.
 */
package com.talvedor.lushu.android.features.home

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.talvedor.lushu.android.core.config.DisplayPreferenceStore
import com.talvedor.lushu.android.core.image.ImageAssetSelection
import com.talvedor.lushu.android.core.image.VariantAsyncImage
import com.talvedor.lushu.android.core.network.rememberNetworkAvailable
import com.talvedor.lushu.android.features.home.map.OverviewMapEntryAction
import com.talvedor.lushu.android.features.home.map.OverviewMapMemberGateDialog
import com.talvedor.lushu.android.features.home.map.overviewMapEntryAction
import com.talvedor.lushu.android.features.offline.OfflineDownloadedPackageStore
import com.talvedor.lushu.android.features.offline.OfflineDownloadedRouteEntry
import com.talvedor.lushu.android.features.search.RouteSeason
import com.talvedor.lushu.android.ui.components.LocationPermissionPrimer
import com.talvedor.lushu.android.ui.components.LocationPermissionPrimerStore
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.PtlsWrapTagRow
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 首页：搜索、季节、快捷入口、路况公告、会员条、精选与推荐，离线时列出已下载线路。 */
@Composable
internal fun HomeScreen(
    viewModel: HomeViewModel,
    isSignedIn: Boolean,
    sessionIdentity: Long,
    onRouteClick: (Int) -> Unit,
    onActivityClick: (String) -> Unit,
    onBenefitClick: (String) -> Unit,
    onOfflineExpired: (OfflineDownloadedRouteEntry.ExpiredWithoutGuide) -> Unit,
    onSearchClick: () -> Unit,
    onOverviewMapClick: () -> Unit,
    onTripPlansClick: () -> Unit,
    onHotelBookingClick: () -> Unit,
    onReportRoadCondition: () -> Unit,
    onRoadConditionsClick: () -> Unit,
    onRoadConditionClick: (String) -> Unit,
    onSeasonClick: (Int) -> Unit,
    onMembershipClick: () -> Unit,
) {
    val context = LocalContext.current
    // The palette is built once here and handed down through LocalHomePalette by the provider
    // wrapping the list, so every private section composable below reads it from the composition
    // local rather than taking a parameter.
    val palette = homePalette(DisplayPreferenceStore.rememberDarkThemeEnabled())
    // Each StateFlow is collected into Compose state, so any emission recomposes the screen; the
    // sections below receive plain values, not flows.
    val featured by viewModel.coreRoutes.collectAsState()
    val recommends by viewModel.recommends.collectAsState()
    val loadedMembership by viewModel.membership.collectAsState()
    val membershipSession by viewModel.membershipSessionIdentity.collectAsState()
    val location by viewModel.location.collectAsState()
    val notices by viewModel.notices.collectAsState()
    val summary by viewModel.routeSummary.collectAsState()
    val offer by viewModel.membershipOffer.collectAsState()
    val overviewAccess by viewModel.overviewMapAccess.collectAsState()
    // A membership loaded for another session shows as Syncing until this session's result lands.
    val membership = visibleHomeMembershipState(membershipSession, sessionIdentity, loadedMembership)
    val mapAccess = visibleHomeOverviewMapAccess(membershipSession, sessionIdentity, overviewAccess)
    // Read only once per time the screen enters composition, because remember has no keys; later
    // changes to the featured list do not refresh these cached covers.
    val cachedCovers = remember { HomeFeaturedCoverCache.read(context) }
    val networkAvailable = rememberNetworkAvailable()
    // Recomputed only when connectivity flips. Online it yields an empty list, which hides the
    // whole downloaded section; offline it reads the package store during composition.
    val downloaded = remember(networkAvailable) {
        if (networkAvailable) emptyList() else OfflineDownloadedPackageStore.list(context)
    }
    val scope = rememberCoroutineScope()

    // Seeded once from the primer store; afterwards only the permission result callback changes
    // it.
    val locationDenied = remember { mutableStateOf(LocationPermissionPrimerStore.shouldShowDeniedState(context)) }
    // Evaluated once on first composition: the primer pops up by itself only when permission is
    // missing, no earlier denial is recorded and the store allows an automatic show.
    val showLocationPrimer = remember {
        mutableStateOf(!viewModel.hasLocationPermission(context) && !locationDenied.value && LocationPermissionPrimerStore.shouldAutoShow(context))
    }
    // The callback ignores the grant map it is given and re-queries hasLocationPermission, then
    // records the outcome, updates the denied flag and either locates or marks the location as
    // needing permission.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        val granted = viewModel.hasLocationPermission(context)
        LocationPermissionPrimerStore.recordResult(context, granted)
        locationDenied.value = !granted
        if (granted) viewModel.locate(context) else viewModel.onLocationPermissionDenied()
    }

    // Re-runs whenever sign-in or the session identity changes, so switching accounts reloads
    // every section.
    LaunchedEffect(isSignedIn, sessionIdentity) { viewModel.load(isSignedIn, context, sessionIdentity) }
    // Keyed on the view model only, so messages stay collected for as long as this view model is
    // on screen, each one passed to HomeToastCollector.
    LaunchedEffect(viewModel) { viewModel.messages.collect(HomeToastCollector(context)) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer below is created once per lifecycle owner and view model; reading location
    // through this holder gives it the latest value instead of the one captured at registration.
    val currentLocation = rememberUpdatedState(location)
    DisposableEffect(lifecycleOwner, viewModel) {
        // Coming back from the system settings re-reads the permission and locates again.
        val observer = LifecycleEventObserver { _, event ->
            if (event != Lifecycle.Event.ON_RESUME) return@LifecycleEventObserver
            // With no permission, an already NeedsPermission state is left alone and any other
            // state is marked; with permission, only a NeedsPermission state triggers a new
            // locate.
            when (homeLocationResumeAction(viewModel.hasLocationPermission(context), currentLocation.value)) {
                HomeLocationResumeAction.Relocate -> viewModel.locate(context)
                HomeLocationResumeAction.MarkNeedsPermission -> viewModel.onLocationPermissionDenied()
                HomeLocationResumeAction.None -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The value of this last expression is the effect's dispose result, built from the same
        // owner and observer that were just added.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // Confirm hides the primer before asking for both fine and coarse location; Later hides it and
    // records the deferral in the store.
    if (showLocationPrimer.value) {
        LocationPermissionPrimer(
            onConfirm = {
                showLocationPrimer.value = false
                permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            },
            onLater = {
                showLocationPrimer.value = false
                LocationPermissionPrimerStore.markDeferred(context)
            },
        )
    }

    // Set only by the overview-map quick entry when overviewMapEntryAction returns ShowMemberGate.
    val showMapGate = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // Pairs recommendations for the two-column layout, e.g. 5 items give 3 rows, the last holding
    // one item; recomputed only when the item list changes.
    val rows = remember(recommends.items) { recommends.items.chunked(2) }
    // The next recommend page is asked for once the last row is on screen.
    val reachedEnd by remember {
        derivedStateOf {
            // With nothing visible yet the index defaults to 0, which already counts as the end
            // when the list has at most 2 items.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            // Counts every LazyColumn item, including the trailing more/end item: with 12 items in
            // total, a last visible index of 10 or 11 makes this true. derivedStateOf keeps
            // scrolling from recomposing until the result flips.
            last >= listState.layoutInfo.totalItemsCount - 2
        }
    }
    // Keying on rows.size re-fires after a page arrives while the end is still on screen, so a
    // short page keeps paging; no request is made before the first page has produced a row.
    LaunchedEffect(reachedEnd, rows.size) { if (reachedEnd && rows.isNotEmpty()) viewModel.loadMoreRecommends() }

    // Opening membership closes the gate first, so the dialog is gone when navigation runs.
    if (showMapGate.value) {
        OverviewMapMemberGateDialog(
            onDismiss = { showMapGate.value = false },
            onOpenMembership = {
                showMapGate.value = false
                onMembershipClick()
            },
        )
    }

    CompositionLocalProvider(LocalHomePalette provides palette) {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize().background(palette.background).testTag("home_page"),
            contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 12.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Every item has a stable string key, so sections appearing or disappearing do not
            // shift the scroll position of the items after them.
            item(key = "header") {
                HomeHeader(
                    summary = summary,
                    location = location,
                    onLocationClick = remember(viewModel, context) { HomeLocationClick(viewModel, context, locationDenied, showLocationPrimer) },
                )
            }
            item(key = "search") { HomeSearchBar(onSearchClick, onSeasonClick) }
            item(key = "entries") {
                HomeQuickEntries(
                    onOverviewMapClick = {
                        // A signed-in account the server refused gets the member gate instead of the map.
                        when (overviewMapEntryAction(isSignedIn, mapAccess)) {
                            OverviewMapEntryAction.Open -> onOverviewMapClick()
                            OverviewMapEntryAction.ShowMemberGate -> showMapGate.value = true
                        }
                    },
                    onTripPlansClick = onTripPlansClick,
                    onHotelBookingClick = onHotelBookingClick,
                    onReportRoadCondition = onReportRoadCondition,
                )
            }
            // The ticker reads notices.first(), so it must only be composed with a non-empty list;
            // this check keeps that rule.
            if (notices.isNotEmpty()) {
                item(key = "notices") { HomeRoadNoticeTicker(notices, onRoadConditionsClick, onRoadConditionClick) }
            }
            // Whether the banner shows depends only on the session-checked membership; its text
            // also uses summary and offer.
            if (homeMembershipBannerVisible(membership)) {
                item(key = "membership") {
                    HomeBanner(homeMembershipBannerText(membership, summary, offer), onMembershipClick)
                }
            }
            if (downloaded.isNotEmpty()) {
                item(key = "downloaded-title") { HomeSectionTitle("已下载线路") }
                // Each downloaded package gets its own item keyed by routeId.
                downloaded.forEach { pkg ->
                    item(key = "downloaded-${pkg.routeId}") {
                        HomeDownloadedRow(pkg.routeTitle) {
                            // Opening is a suspend call run in the screen's coroutine scope, so it
                            // is cancelled if the screen leaves composition before it finishes.
                            scope.launch { openOfflineDownloadedPackage(context, pkg, onRouteClick, onOfflineExpired) }
                        }
                    }
                }
            }
            item(key = "featured-title") { HomeSectionTitle("精选线路") }
            item(key = "featured") {
                val items = featured.items
                // Items win over an error, so a stale error is hidden once routes exist; with
                // neither, the loading text shows.
                when {
                    items.isNotEmpty() -> {
                        // The card lambda is rebuilt only when items, cached covers, membership or
                        // the click handler change, keeping the LazyRow items from being rebuilt
                        // on unrelated recompositions.
                        val content = remember(items, cachedCovers, membership, onRouteClick) {
                            HomeFeaturedCardContent(items, cachedCovers, membership, onRouteClick)
                        }
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            items(
                                count = items.size,
                                key = HomeFeaturedKey(items) { _, item -> item.stableKey },
                                contentType = HomeFeaturedContentType(items),
                            ) { index -> content(this, index) }
                        }
                    }
                    // Only reached when error is non-null; the elvis is needed because featured is
                    // a delegated property, which Kotlin does not smart-cast. The retry reloads
                    // every section, not just the featured row.
                    featured.error != null -> CompactState(featured.error ?: "", onClick = { viewModel.load(isSignedIn, context, sessionIdentity) })
                    else -> CompactState("精选线路加载中")
                }
            }
            item(key = "recommend-title") { HomeSectionTitle("为你推荐") }
            if (rows.isEmpty()) {
                item(key = "recommend-state") {
                    // Text order: an error first, then 暂无推荐 once a load has completed, otherwise
                    // the loading text. Only the error case gets an onClick, so the other states
                    // cannot be tapped.
                    CompactState(
                        recommends.error ?: if (recommends.hasLoaded) "暂无推荐" else "推荐加载中",
                        onClick = recommends.error?.let { { viewModel.load(isSignedIn, context, sessionIdentity) } },
                    )
                }
            } else {
                val rowContent = HomeRouteRowContent(rows, onRouteClick, onActivityClick, onBenefitClick)
                // Each row is keyed by its first item's stableKey, with a row- prefix so it cannot
                // clash with the fixed section keys.
                items(rows.size, key = { "row-" + rows[it].first().stableKey }) { index -> rowContent(this, index) }
                when {
                    // A running load-more shows the loading item even if hasMore is false; when
                    // more pages remain and nothing is loading, no trailing item is added.
                    recommends.isLoadingMore -> item(key = "more", content = loadingMoreRecommendationsItem)
                    !recommends.hasMore -> item(key = "end", content = noMoreRecommendationsItem)
                }
            }
        }
    }
}

/** Which action a tap on the location chip takes. */
internal fun homeLocationClickAction(hasPermission: Boolean, denied: Boolean): HomeLocationClickAction = when {
    // Permission is checked first, so a recorded denial matters only while permission is still
    // missing; in that case the tap opens app settings instead of showing the primer again.
    hasPermission -> HomeLocationClickAction.Locate
    denied -> HomeLocationClickAction.OpenSettings
    else -> HomeLocationClickAction.ShowPrimer
}

/** What to do with the location when the screen resumes. */
internal fun homeLocationResumeAction(hasPermission: Boolean, state: HomeLocationState): HomeLocationResumeAction = when {
    // The None branch keeps a state that already says NeedsPermission from being set again on
    // every resume.
    !hasPermission -> if (state == HomeLocationState.NeedsPermission) HomeLocationResumeAction.None else HomeLocationResumeAction.MarkNeedsPermission
    state == HomeLocationState.NeedsPermission -> HomeLocationResumeAction.Relocate
    else -> HomeLocationResumeAction.None
}

internal fun onLocationClick(
    viewModel: HomeViewModel,
    context: Context,
    locationDenied: androidx.compose.runtime.MutableState<Boolean>,
    showLocationPrimer: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The permission is read live and the denied flag from the shared holder, the same inputs the
    // screen's chip uses.
    when (homeLocationClickAction(viewModel.hasLocationPermission(context), locationDenied.value)) {
        HomeLocationClickAction.Locate -> viewModel.locate(context)
        HomeLocationClickAction.ShowPrimer -> showLocationPrimer.value = true
        // runCatching swallows a failure to start the settings activity, so the tap then does
        // nothing. NEW_TASK lets the start work from a context that is not an Activity.
        HomeLocationClickAction.OpenSettings -> runCatching {
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}

/**
 * Located shows the city name; the other three states show fixed labels.
 */
private fun homeLocationLabel(state: HomeLocationState): String = when (state) {
    is HomeLocationState.Located -> state.city
    HomeLocationState.Locating -> "定位中"
    HomeLocationState.NeedsPermission -> "开启定位"
    HomeLocationState.Failed -> "定位失败"
}

@Composable
private fun HomeHeader(summary: RouteSummary?, location: HomeLocationState, onLocationClick: () -> Unit) {
    val palette = LocalHomePalette.current
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("平头路书", color = palette.bodyText, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            Text(homeSubtitleText(), color = palette.secondaryText, fontSize = 12.sp)
            // The route count line is left out entirely until a summary has loaded.
            summary?.let { Text("已上线 ${it.publishedRouteCount} 条线路", color = palette.tertiaryText, fontSize = 11.sp) }
        }
        // Clip comes before background and clickable so both the tint and the ripple follow the
        // pill (50 is a percent, so the ends are fully round); padding after clickable makes the
        // whole padded chip tappable.
        Row(
            Modifier.clip(RoundedCornerShape(50)).background(palette.surface).clickable(onClick = onLocationClick)
                .padding(horizontal = 10.dp, vertical = 6.dp).testTag("home_location"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            PtlsFinalIcon(PtlsFinalIcon.MapLocate, Modifier.size(14.dp), palette.accent)
            Text(homeLocationLabel(location), color = palette.bodyText, fontSize = 12.sp)
        }
    }
}

@Composable
private fun HomeSearchBar(onSearchClick: () -> Unit, onSeasonClick: (Int) -> Unit) {
    val palette = LocalHomePalette.current
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(palette.surface)
                .clickable(onClick = onSearchClick).padding(horizontal = 12.dp, vertical = 11.dp).testTag("home_search"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            PtlsFinalIcon(PtlsFinalIcon.Search, Modifier.size(16.dp), palette.tertiaryText)
            Text("搜索线路、目的地、游玩点", color = palette.tertiaryText, fontSize = 13.sp)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One equally weighted chip per RouteSeason entry. The tap sends season.wireValue, and
            // the exhaustive when means a new season will not compile until it has an icon.
            RouteSeason.entries.forEach { season ->
                val icon = when (season) {
                    RouteSeason.Spring -> PtlsFinalIcon.Spring
                    RouteSeason.Summer -> PtlsFinalIcon.Summer
                    RouteSeason.Autumn -> PtlsFinalIcon.Autumn
                    RouteSeason.Winter -> PtlsFinalIcon.Winter
                }
                Row(
                    Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(palette.surface)
                        .clickable { onSeasonClick(season.wireValue) }.padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PtlsFinalIcon(icon, Modifier.size(14.dp), palette.accent)
                    Text(" ${season.label}季", color = palette.bodyText, fontSize = 12.sp)
                }
            }
        }
    }
}

@Composable
private fun HomeQuickEntries(
    onOverviewMapClick: () -> Unit,
    onTripPlansClick: () -> Unit,
    onHotelBookingClick: () -> Unit,
    onReportRoadCondition: () -> Unit,
) {
    val palette = LocalHomePalette.current
    // List order is on-screen order; each entry takes an equal share of the row width.
    val entries = listOf(
        Triple(PtlsFinalIcon.Map, "全景地图", onOverviewMapClick),
        Triple(PtlsFinalIcon.Plan, "行程规划", onTripPlansClick),
        Triple(PtlsFinalIcon.Hotel, "协议价酒店", onHotelBookingClick),
        Triple(PtlsFinalIcon.Report, "上报路况", onReportRoadCondition),
    )
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        entries.forEach { (icon, label, onClick) ->
            Column(
                Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(palette.raisedSurface)
                    .clickable(onClick = onClick).padding(vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                PtlsFinalIcon(icon, Modifier.size(20.dp), palette.accent)
                Text(label, color = palette.bodyText, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
private fun HomeRoadNoticeTicker(
    notices: List<HomeRoadNotice>,
    onRoadConditionsClick: () -> Unit,
    onRoadConditionClick: (String) -> Unit,
) {
    val palette = LocalHomePalette.current
    val context = LocalContext.current
    // Screen readers and disabled animations get a still notice with a count link instead.
    val staticMode = remember(context) {
        val accessibility = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        HomeRoadNoticePolicy.staticModeFor(
            accessibility?.isTouchExplorationEnabled == true,
            Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f),
        )
    }
    // Shared with the notice text below; pressing it changes pressed, which restarts the effect
    // and lets the auto-play policy pause rotation.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // A new notices list resets the index to 0.
    val index = remember(notices) { mutableIntStateOf(0) }
    LaunchedEffect(notices, staticMode, pressed) {
        // The loop runs while the policy allows auto-play; each pass waits DWELL_MS and then
        // advances through nextIndex. A change to any key cancels it and re-checks the policy.
        while (HomeRoadNoticePolicy.shouldAutoPlay(notices.size, staticMode, pressed)) {
            delay(HomeRoadNoticePolicy.DWELL_MS)
            index.intValue = HomeRoadNoticePolicy.nextIndex(index.intValue, notices.size)
        }
    }
    // getOrNull covers an index left beyond a shorter list; first() relies on the caller passing a
    // non-empty list.
    val current = notices.getOrNull(index.intValue) ?: notices.first()
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(palette.noticeBackground)
            .padding(horizontal = 12.dp, vertical = 9.dp)
            .semantics { contentDescription = HomeRoadNoticePolicy.accessibilityText(notices, index.intValue) },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        PtlsFinalIcon(PtlsFinalIcon.Horn, Modifier.size(14.dp).clickable(onClick = onRoadConditionsClick), palette.noticeText)
        // Each change of current notice crossfades the old and new titles over FLIP_MS.
        AnimatedContent(
            targetState = current,
            modifier = Modifier.weight(1f),
            transitionSpec = { fadeIn(tween(HomeRoadNoticePolicy.FLIP_MS)) togetherWith fadeOut(tween(HomeRoadNoticePolicy.FLIP_MS)) },
            label = "home_notice",
        ) { notice ->
            Text(
                notice.title,
                modifier = Modifier.fillMaxWidth().clickable(interactionSource = interaction, indication = null) {
                    // Notices the policy accepts open their own detail by id; the rest open the
                    // full road-condition list.
                    if (HomeRoadNoticePolicy.opensDetail(notice)) onRoadConditionClick(notice.id) else onRoadConditionsClick()
                },
                color = palette.noticeText,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The count link is only added when the policy allows it for this count and mode; it opens
        // the same list as the horn icon.
        if (HomeRoadNoticePolicy.showCountLink(notices.size, staticMode)) {
            Text(
                HomeRoadNoticePolicy.countLabel(notices.size),
                modifier = Modifier.clickable(onClick = onRoadConditionsClick),
                color = palette.noticeText,
                fontSize = 12.sp,
            )
        }
    }
}

@Composable
private fun HomeBanner(text: String, onClick: () -> Unit) {
    val palette = LocalHomePalette.current
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(androidx.compose.ui.graphics.Brush.horizontalGradient(listOf(palette.membershipStart, palette.membershipEnd)))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 11.dp).testTag("home_membership"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        PtlsFinalIcon(PtlsFinalIcon.Crown, Modifier.size(16.dp), palette.membershipText)
        Text(text, Modifier.weight(1f), color = palette.membershipText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun HomeSectionTitle(title: String) {
    Text(title, color = LocalHomePalette.current.bodyText, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
}

@Composable
private fun HomeDownloadedRow(title: String, onClick: () -> Unit) {
    val palette = LocalHomePalette.current
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(palette.surface)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        PtlsFinalIcon(PtlsFinalIcon.Download, Modifier.size(14.dp), palette.accent)
        Text(title, Modifier.weight(1f), color = palette.bodyText, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** One-line status (loading, empty, error) inside a section; with onClick it retries. */
@Composable
internal fun CompactState(text: String, onClick: (() -> Unit)? = null) {
    val palette = LocalHomePalette.current
    // clickable is added only with an onClick, so loading and empty rows carry no ripple or click
    // semantics.
    Box(
        Modifier.fillMaxWidth().let { if (onClick != null) it.clickable(onClick = onClick) else it }.padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = palette.tertiaryText, fontSize = 12.sp)
    }
}

@Composable
private fun HomeCover(selection: ImageAssetSelection?, url: String?, modifier: Modifier) {
    val palette = LocalHomePalette.current
    Box(modifier.background(palette.raisedSurface)) {
        // A variant selection wins over a plain URL; with neither, only the raisedSurface
        // placeholder shows.
        when {
            selection != null -> VariantAsyncImage(selection, null, Modifier.fillMaxSize())
            url != null -> coil.compose.AsyncImage(url, null, Modifier.fillMaxSize(), contentScale = androidx.compose.ui.layout.ContentScale.Crop)
        }
    }
}

/** Featured card: cover, the lead badge on the first card, title, tags and the price line. */
@Composable
internal fun FeaturedRouteCard(
    item: HomeRouteItem,
    coverAsset: ImageAssetSelection?,
    membership: HomeMembershipState,
    priority: Boolean,
    onClick: () -> Unit,
) {
    val palette = LocalHomePalette.current
    Column(
        Modifier.width(236.dp).clip(RoundedCornerShape(14.dp)).background(palette.surface).clickable(onClick = onClick).testTag("home_featured_${item.id}"),
    ) {
        Box {
            // The item's own cover is preferred over the cached asset; coverURL is used only when
            // both are null.
            HomeCover(item.coverImage ?: coverAsset, item.coverURL, Modifier.fillMaxWidth().aspectRatio(16f / 10f))
            // Only the priority card can carry a badge; every other card gets None without asking
            // homeLeadBadgeKind.
            val badge = if (priority) homeLeadBadgeKind(item, membership) else HomeLeadBadgeKind.None
            if (badge != HomeLeadBadgeKind.None) {
                Text(
                    if (badge == HomeLeadBadgeKind.Vip) "VIP" else HOME_UNLOCKED_LABEL,
                    Modifier.padding(8.dp).clip(RoundedCornerShape(6.dp)).background(palette.membershipStart).padding(horizontal = 6.dp, vertical = 2.dp),
                    color = palette.membershipText,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(item.title, color = palette.bodyText, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Blank parts are dropped before joining, e.g. region A and subtitle B give "A · B",
            // one of them alone gives just that part, and neither hides the line.
            val subtitle = listOfNotNull(item.region?.takeIf(String::isNotBlank), item.subtitle.takeIf(String::isNotBlank)).joinToString(" · ")
            if (subtitle.isNotEmpty()) Text(subtitle, color = palette.secondaryText, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (featuredCardHasTags(item)) PtlsWrapTagRow(featuredCardTags(item), palette.accent, palette.accent.copy(alpha = 0.1f))
            // An empty price line is not drawn, so cards without pricing lose that row.
            val priceLine = homeRoutePriceLineAnnotated(item, membership, palette.secondaryText, palette.membershipText, palette.accent)
            if (priceLine.isNotEmpty()) Text(priceLine, fontSize = 11.sp, maxLines = 1)
        }
    }
}

/** Recommendation card in a two-column row; activities and benefits carry a kind label. */
@Composable
internal fun RecommendationCard(item: HomeRouteItem, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val palette = LocalHomePalette.current
    Column(modifier.clip(RoundedCornerShape(12.dp)).background(palette.surface).clickable(onClick = onClick).testTag("home_recommend_${item.stableKey}")) {
        // Prefers the thumbnail variant, then the card cover, then the plain URL.
        HomeCover(item.thumbnailImage ?: item.coverImage, item.coverURL, Modifier.fillMaxWidth().aspectRatio(4f / 3f))
        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // Routes get no prefix; activities and benefits are titled like "[活动] title".
            val kind = when (item.kind) {
                HomeRecommendKind.Route -> null
                HomeRecommendKind.Activity -> "活动"
                HomeRecommendKind.Benefit -> "福利"
            }
            Text(
                listOfNotNull(kind?.let { "[$it]" }, item.title).joinToString(" "),
                color = palette.bodyText, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // The metrics label wins; the subtitle is used only when there is no label and it is
            // not blank.
            val meta = homeRecommendCardMetricsLabel(item) ?: item.subtitle.takeIf(String::isNotBlank)
            meta?.let { Text(it, color = palette.tertiaryText, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            // Free prices are drawn in the accent colour, others in secondaryText; a blank price
            // text hides the line.
            if (item.priceText.isNotBlank()) Text(item.priceText, color = if (item.isFree) palette.accent else palette.secondaryText, fontSize = 11.sp)
        }
    }
}

/*
 * Renders the first of two steps for creating a trip plan, where the user either starts from an
 * official route picked from a searchable list or starts from a blank plan. All data comes from
 * the wizard view model's state flow, and every tap, keystroke or search goes back as a view-model
 * call. Navigation for the official path is not done by the button directly: it follows state
 * fields such as readyRoute and loginRequested, each handed to the view model's consume call
 * before its callback runs. When the state carries an unlock offer, a sheet is laid over the
 * screen and can start a WeChat purchase whose events are fed back through a collector. The
 * private composables draw the mode cards, check marks, route cards and back arrow, and a small
 * class renders a route card by list index.
 */
package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.core.config.DisplayPreferenceStore
import com.talvedor.lushu.android.core.image.VariantAsyncImage
import com.talvedor.lushu.android.features.home.map.HomeOverviewMapPresentation
import com.talvedor.lushu.android.features.payment.WeChatPayService
import com.talvedor.lushu.android.features.payment.WeChatPayViewModel
import com.talvedor.lushu.android.features.routedetail.LocalRouteDetailPalette
import com.talvedor.lushu.android.features.routedetail.V5UnlockSheet
import com.talvedor.lushu.android.features.routedetail.routeDetailPalette
import com.talvedor.lushu.android.ui.components.OperationFeedbackCenter
import com.talvedor.lushu.android.ui.components.OperationFeedbackType
import com.talvedor.lushu.android.ui.components.PtlsBrandPillButton
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.SyncStatusBarIcons
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsElevation

/**
 * Lays out the header, a two-segment progress bar, two mode cards, the route picker and a bottom
 * button, with an unlock sheet above everything when an offer is pending; the callbacks leave
 * navigation to the caller.
 */
@Composable
fun TripPlanWizardScreen(
    viewModel: TripPlanWizardViewModel,
    paymentViewModel: WeChatPayViewModel,
    onBack: () -> Unit,
    onOfficialNext: (TripPlanWizardRoute) -> Unit,
    onBlankNext: () -> Unit,
    onLoginRequired: () -> Unit,
    onMembershipRequested: () -> Unit,
) {
    // collectAsState recomposes the screen on each new state value, so every branch below always
    // reads the latest snapshot.
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    // Keyed on the view model, so load runs when the screen enters composition or gets a new view
    // model, not on every recomposition; the keyboard search action is the other caller of load.
    LaunchedEffect(viewModel) { viewModel.load() }
    // Null when nothing is selected or when the selected id is absent from the current list, for
    // example after a search returns other routes; the official next button is then disabled.
    val selectedRoute = state.routes.firstOrNull { it.id == state.selectedRouteId }
    val readyRoute = state.readyRoute
    // Restarts whenever readyRoute changes; a null value returns at once, so only a real route
    // leads to onOfficialNext.
    LaunchedEffect(readyRoute) {
        val route = state.readyRoute ?: return@LaunchedEffect
        // The view model is told the route was taken before navigating; if it clears readyRoute,
        // the effect restarts with null and does nothing, so the same route does not navigate
        // twice.
        viewModel.consumeReadyRoute()
        onOfficialNext(route)
    }
    // Keyed on the flag, so a false value at launch does nothing and only a change to true asks
    // the caller for login.
    LaunchedEffect(state.loginRequested) {
        if (state.loginRequested) {
            viewModel.consumeLoginRequest()
            onLoginRequired()
        }
    }
    // Purchase events are collected for as long as this screen stays composed. A verified
    // payment only checks access again here; navigation still comes from readyRoute.
    LaunchedEffect(paymentViewModel) {
        // collect suspends until this effect is cancelled, which happens when the screen leaves
        // composition or a different payment view model is passed.
        paymentViewModel.events.collect(TripPlanWizardPaymentCollector(paymentViewModel, viewModel))
    }
    // The middle Box takes the leftover height by weight, which keeps the bottom bar pinned to the
    // screen's bottom edge.
    Column(Modifier.fillMaxSize().background(PtlsColors.secondaryBackground)) {
        SyncStatusBarIcons(PtlsColors.secondaryBackground)
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(start = 8.dp, top = 6.dp, end = 16.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onBack) {
                TitleArrowIcon()
            }
            Text(
                "新建计划",
                Modifier.weight(1f),
                color = PtlsColors.bodyText,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Shows the step counter as "1 / 2", with only the current step number bold and in
            // body color.
            Text(buildAnnotatedString {
                withStyle(
                    SpanStyle(
                        color = PtlsColors.bodyText,
                        fontWeight = FontWeight.Bold
                    )
                ) { append("1") }
                append(" / 2")
            }, color = PtlsColors.tertiaryText, fontSize = 12.sp)
        }
        Column(Modifier.padding(horizontal = 16.dp), Arrangement.spacedBy(5.dp)) {
            // Each segment has no content, so its height is just the 2.dp padding; the first
            // segment is full green for the current step and the second is faint for the step
            // still ahead.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(
                    Modifier.weight(1f).background(PtlsColors.brandGreen, CircleShape).padding(2.dp)
                )
                Box(
                    Modifier.weight(1f).background(
                        PtlsColors.brandGreen.copy(alpha = 0.15f),
                        CircleShape
                    ).padding(2.dp)
                )
            }
            Text("怎么开始你的计划？", fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Text("两种方式，之后都能继续增删调整", color = PtlsColors.secondaryText, fontSize = 12.5.sp)
            // Only this card passes true for recommended, so only it carries the badge.
            WizardModeCard(
                "从官方线路开始",
                "作者踩过点的成熟线路，一键变计划，之后仍可增删天/点",
                state.mode == TripPlanStartMode.OFFICIAL,
                PtlsFinalIcon.Guidebook,
                true
            ) { viewModel.setMode(TripPlanStartMode.OFFICIAL) }
            WizardModeCard(
                "从空白开始",
                "完全自己建：定个名字和天数，再逐天加点",
                state.mode == TripPlanStartMode.BLANK,
                PtlsFinalIcon.AddSquare
            ) { viewModel.setMode(TripPlanStartMode.BLANK) }
        }
        // In blank mode this Box stays empty but still takes the weighted space, so the button
        // stays at the bottom in both modes.
        Box(Modifier.weight(1f).padding(top = 8.dp)) {
            if (state.mode == TripPlanStartMode.OFFICIAL) OfficialRoutePicker(state, viewModel)
        }
        Column(
            Modifier.fillMaxWidth().background(PtlsColors.secondaryBackground)
                .navigationBarsPadding().padding(16.dp)
        ) {
            // A failed access check shows its message right above the button it relates to.
            state.accessError?.let {
                Text(
                    it,
                    color = PtlsColors.error,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
            }
            // The checking label comes first, so while access is being confirmed it replaces the
            // mode label in either mode.
            val label = when {
                state.isCheckingAccess -> "正在确认线路状态…"
                state.mode == TripPlanStartMode.BLANK -> "下一步 · 定计划框架"
                else -> "下一步 · 定出行信息"
            }
            // Enabled only when no check is running and either blank mode is chosen or a route
            // resolves; for example, official mode with no selection gives a disabled button, and
            // the chevron is dropped while checking.
            PtlsBrandPillButton(
                label,
                {
                    when (state.mode) {
                        // This only asks the view model; moving on comes later from the readyRoute
                        // effect above, and nothing happens if no route is selected.
                        TripPlanStartMode.OFFICIAL -> selectedRoute?.let(viewModel::requestNext)
                        TripPlanStartMode.BLANK -> onBlankNext()
                    }
                },
                Modifier.fillMaxWidth(),
                !state.isCheckingAccess && (state.mode == TripPlanStartMode.BLANK || selectedRoute != null),
                if (state.isCheckingAccess) null else PtlsFinalIcon.Chevron,
                true
            )
        }
    }
    // Drawn after the main Column so it sits on top; the sheet takes its colors from
    // LocalRouteDetailPalette, which is provided here from the stored dark-theme preference.
    state.unlockOffer?.let { offer ->
        CompositionLocalProvider(
            LocalRouteDetailPalette provides routeDetailPalette(
                DisplayPreferenceStore.rememberDarkThemeEnabled()
            )
        ) {
            V5UnlockSheet(
                priceText = offer.priceText,
                memberPriceText = offer.memberPriceText,
                onPurchase = {
                    if (WeChatPayService.isAvailable(context)) {
                        paymentViewModel.purchaseRoute(offer.payRouteId)
                    } else {
                        OperationFeedbackCenter.show(
                            "没有检测到微信，请先安装微信再支付",
                            OperationFeedbackType.Error
                        )
                    }
                },
                onMembership = {
                    viewModel.dismissUnlockOffer()
                    onMembershipRequested()
                },
                onFullPath = { selectedRoute?.let(viewModel::requestNext) },
                onDismiss = viewModel::dismissUnlockOffer
            )
        }
    }
}

/**
 * A selected card gets a 2.dp green border, a gradient icon tile, an inverse-tinted icon and a
 * filled check mark; an unselected one gets a 1.dp plain border and faint tile. onClick is last so
 * callers can pass it as a trailing lambda.
 */
@Composable
private fun WizardModeCard(
    title: String,
    subtitle: String,
    selected: Boolean,
    icon: PtlsFinalIcon,
    recommended: Boolean = false,
    onClick: () -> Unit,
) = Row(
    Modifier.fillMaxWidth().background(PtlsColors.raisedSurface, RoundedCornerShape(8.dp)).border(
        if (selected) 2.dp else 1.dp,
        if (selected) PtlsColors.brandGreen else PtlsColors.border, RoundedCornerShape(8.dp)
    ).clickable(onClick = onClick).padding(13.dp), verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(10.dp)
) {
    // When unselected both gradient stops are the same faint color, so the tile is in effect a
    // flat tint.
    Box(
        Modifier.size(40.dp).background(
            Brush.linearGradient(
                if (selected) listOf(
                    PtlsColors.brandGreenLight,
                    PtlsColors.brandMountain
                ) else listOf(
                    PtlsColors.brandGreenLight.copy(alpha = 0.1f),
                    PtlsColors.brandGreenLight.copy(alpha = 0.1f)
                )
            ), RoundedCornerShape(10.dp)
        ), contentAlignment = Alignment.Center
    ) {
        PtlsFinalIcon(
            icon,
            Modifier.size(20.dp),
            tint = if (selected) PtlsColors.inverseText else PtlsColors.brandGreen
        )
    }
    Column(Modifier.weight(1f)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(title, fontWeight = FontWeight.Bold)
            // The badge is added only when recommended is true, next to the title in the same row.
            if (recommended) Text(
                "推荐",
                Modifier.background(
                    PtlsColors.brandGreenLight.copy(alpha = 0.12f),
                    RoundedCornerShape(4.dp)
                ).padding(horizontal = 5.dp, vertical = 1.dp),
                color = PtlsColors.brandGreen,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Text(subtitle, color = PtlsColors.secondaryText, fontSize = 12.sp)
    }
    WizardCheckMark(selected)
}

/**
 * Selected shows a 22.dp filled green circle with a check and a content description; unselected
 * shows a 20.dp empty ring, so the two states differ slightly in size.
 */
@Composable
private fun WizardCheckMark(selected: Boolean) {
    if (selected) Box(
        Modifier.size(22.dp).background(PtlsColors.brandGreen, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            Icons.Filled.Check,
            contentDescription = "已选择",
            modifier = Modifier.size(14.dp),
            tint = PtlsColors.inverseText
        )
    } else Box(
        Modifier.size(20.dp).border(
            1.5.dp,
            PtlsColors.border,
            CircleShape
        )
    )
}

/**
 * Shows the search field, then exactly one of four bodies chosen in order: loading spinner, error
 * text, empty message, or the route list.
 */
@Composable
private fun OfficialRoutePicker(state: TripPlanWizardState, viewModel: TripPlanWizardViewModel) =
    Column(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("选一条官方线路", fontWeight = FontWeight.Bold, fontSize = 15.sp)
        Row(
            Modifier.fillMaxWidth().shadow(PtlsElevation.soft, RoundedCornerShape(999.dp), clip = false)
                .background(
                    PtlsColors.raisedSurface,
                    RoundedCornerShape(999.dp)
                ).padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            PtlsFinalIcon(PtlsFinalIcon.Search, Modifier.size(15.dp), PtlsColors.tertiaryText)
            // Each keystroke only updates the keyword; this screen calls load only from the
            // keyboard search action, so typing alone does not reload the list here.
            BasicTextField(
                state.keyword,
                viewModel::updateKeyword,
                Modifier.weight(1f),
                singleLine = true,
                textStyle = TextStyle(PtlsColors.bodyText, fontSize = 13.sp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { viewModel.load() }),
                cursorBrush = SolidColor(PtlsColors.brandGreen)
            ) {
                // The placeholder is drawn under the field only while the keyword is empty; it()
                // draws the actual editable text and must be called, or the field would show
                // nothing.
                Box {
                    if (state.keyword.isEmpty()) Text(
                        "搜线路 / 目的地，如\"甘南 / 川西\"",
                        color = PtlsColors.tertiaryText,
                        fontSize = 13.sp,
                        maxLines = 1
                    )
                    it()
                }
            }
        }
        when {
            // Loading is checked first, so a stale error or list is hidden while a new load runs.
            state.isLoading -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) { CircularProgressIndicator(color = PtlsColors.brandGreen) }

            state.error != null -> Text(
                state.error,
                color = PtlsColors.secondaryText
            )

            state.routes.isEmpty() -> Text(
                "暂无可选官方线路",
                color = PtlsColors.secondaryText
            )

            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Items are keyed by route id, so Compose keeps each card's identity across
                // reloads; LazyColumn does not accept two items with the same key, so ids must be
                // unique.
                items(state.routes, key = { it.id }) { route ->
                    OfficialRouteCard(
                        route,
                        route.id == state.selectedRouteId
                    ) { viewModel.selectRoute(route.id) }
                }
            }
        }
    }

/**
 * Same border rule as the mode cards: selection is shown by a 2.dp green border and the check mark
 * on the right.
 */
@Composable
private fun OfficialRouteCard(
    route: TripPlanWizardRoute,
    selected: Boolean,
    onClick: () -> Unit,
) = Row(
    Modifier.fillMaxWidth().background(PtlsColors.raisedSurface, RoundedCornerShape(8.dp)).border(
        if (selected) 2.dp else 1.dp,
        if (selected) PtlsColors.brandGreen else PtlsColors.border, RoundedCornerShape(8.dp)
    ).clickable(onClick = onClick),
    verticalAlignment = Alignment.Top
) {
    // The gradient shows when the route has no cover, and behind the image until it fills the
    // 96.dp square with a crop.
    Box(
        Modifier.width(96.dp).height(96.dp)
            .background(Brush.linearGradient(listOf(Color(0xFF5A8F82), PtlsColors.brandDark)))
    ) {
        route.cover?.let {
            VariantAsyncImage(it, null, Modifier.matchParentSize(), ContentScale.Crop)
        }
    }
    Column(
        Modifier.weight(1f).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            route.title,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Each metric part is printed as a bold value followed by its unit, with two spaces
        // between parts; for example, parts 320 "km" and 5 "天" give "320km  5天". The line is left
        // out when there are no parts.
        HomeOverviewMapPresentation.metricParts(route.metrics).takeIf { it.isNotEmpty() }?.let {
            Text(
                buildAnnotatedString {
                    it.forEachIndexed { index, part ->
                        if (index > 0) append("  ")
                        withStyle(
                            SpanStyle(
                                color = PtlsColors.bodyText,
                                fontWeight = FontWeight.ExtraBold
                            )
                        ) { append(part.value) }
                        append(part.unit)
                    }
                },
                color = PtlsColors.secondaryText,
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        // A blank subtitle, including one of only spaces, is left out instead of adding an empty
        // line.
        route.subtitle.takeIf { it.isNotBlank() }?.let {
            Text(
                it,
                color = PtlsColors.tertiaryText,
                fontSize = 11.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
    // The row aligns its children to the top, so the check mark is centered on its own by this
    // align.
    Box(Modifier.padding(end = 12.dp).align(Alignment.CenterVertically)) {
        WizardCheckMark(
            selected
        )
    }
}

/**
 * Back arrow for the header, with a content description for accessibility.
 */
@Composable
private fun TitleArrowIcon() {
    PtlsFinalIcon(PtlsFinalIcon.Back, Modifier.size(22.dp), PtlsColors.bodyText, contentDescription = "返回")
}

/**
 * Renders the route card for one index of the given list, using the state and view model captured
 * when the object was built, so the selection shown follows that state.
 */
class RoutePickerItemContent(
    private val items: List<TripPlanWizardRoute>,
    private val state: TripPlanWizardState,
    private val viewModel: TripPlanWizardViewModel,
) {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Index must lie within items, or the list access throws.
        val route = items[index]
        OfficialRouteCard(route, route.id == state.selectedRouteId, { viewModel.selectRoute(route.id) })
    }
}

/*
 * Draws the trip plan list screen and switches between a signed-out layout and the list layout,
 * using the view model's load state, the id of the plan being deleted, and a one-shot message.
 * StateContainer turns the load state into a spinner, an error with retry, or the loaded plans.
 * The loaded plans go through tripPlanListBody into TripPlanListContent, which draws a stats strip
 * and one card row per plan. The screen holds two state cells, the plan waiting for delete
 * confirmation and the id of the revealed row, and passes them down as State objects so the rows
 * and the dialog write the same cells. A lifecycle observer reloads on resume while the load state
 * still reports that a login is needed.
 */
package com.talvedor.lushu.android.features.tripplans

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.talvedor.lushu.android.core.image.VariantAsyncImage
import com.talvedor.lushu.android.features.tripplans.v4.Trip40ListDraftInfo
import com.talvedor.lushu.android.features.tripplans.v4.Trip40NewDraftBanner
import com.talvedor.lushu.android.ui.components.PtlsBrandPillButton
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.PtlsPrimaryButton
import com.talvedor.lushu.android.ui.components.PtlsSecondaryButton
import com.talvedor.lushu.android.ui.components.SyncStatusBarIcons
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsElevation
import com.talvedor.lushu.android.ui.theme.PtlsShapes
import java.time.LocalDate

// Screen that loads the trip plan list, shows the signed-out or list state,
// and asks for confirmation before a plan is deleted.
@Composable
fun TripPlanListScreen(
    viewModel: TripPlanListViewModel,
    onPlanClick: (Long) -> Unit,
    onCreateClick: () -> Unit,
    onBack: () -> Unit,
    onLogin: () -> Unit = {},
    onNewTrip: () -> Unit = {},
) {
    // collectAsState subscribes to the view model flow, and each new value recomposes the readers.
    val state by viewModel.state.collectAsState()
    // Kept as a State object, not only as a delegate, so tripPlanListBody can read the deleting id
    // itself while the dialog below reads it through deletingId.
    val deletingState = viewModel.deletingPlanId.collectAsState()
    val deletingId by deletingState
    val message by viewModel.message.collectAsState()
    val context = LocalContext.current
    // remember keeps the pending plan across recompositions. The same State object goes to the
    // rows (through state1) and to deleteTripPlan, so every writer changes one cell.
    val pendingDeleteState = remember { mutableStateOf<TripPlanItem?>(null) }
    var pendingDelete by pendingDeleteState
    // Holds the id of the row whose actions are revealed, or null when none is. It is passed to
    // the list as revealedPlanId and cleared again by deleteTripPlan.
    val cancelConfirm = remember { mutableStateOf<Long?>(null) }
    // Keyed on viewModel, so load runs when this view model enters composition and not on every
    // recomposition.
    LaunchedEffect(viewModel) { viewModel.load() }
    val lifecycleOwner = LocalLifecycleOwner.current
    // The keys restart the effect when the lifecycle owner or view model changes, and onDispose
    // removes the old observer before the new one is added.
    DisposableEffect(lifecycleOwner, viewModel) {
        observeLoginOnResume(lifecycleOwner, viewModel)
    }
    // Runs each time message changes. A null message shows nothing, and consumeMessage is called
    // only after the toast has been shown.
    LaunchedEffect(message) {
        message?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.consumeMessage()
        }
    }
    // The column stacks the top bar, the optional banner, the weighted body and a bottom bar.
    Column(
        modifier = Modifier.fillMaxSize().background(PtlsColors.secondaryBackground),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // Refresh reuses the same load call as the first load and the retry button.
        TripPlanListTopBar(onBack = onBack, onRefresh = { viewModel.load() })
        // Computed once per composition and read three times, so the banner, the body and the
        // bottom bar always agree on the signed-out case.
        val needsLogin = tripPlanListNeedsLogin(state)
        if (!needsLogin) {
            Trip40NewDraftBanner(onNewTrip)
        }
        // weight(1f) gives the body whatever height the bars leave, so the fillMaxSize LazyColumn
        // inside gets a bounded height.
        Box(modifier = Modifier.weight(1f)) {
            if (needsLogin) {
                TripPlanListSignedOut()
            } else {
                StateContainer(state = state, onRetry = { viewModel.load() }) { plans ->
                    tripPlanListBody(
                        onSelect = onPlanClick,
                        state = deletingState,
                        state1 = pendingDeleteState,
                        state2 = cancelConfirm,
                        plans = plans,
                    )
                }
            }
        }
        // The login bar replaces the create buttons whenever the body shows the signed-out prompt.
        if (needsLogin) {
            TripPlanListLoginBar(onLoginClick = onLogin)
        } else {
            TripPlanListBottomBar(onCreateClick = onCreateClick, onNewTrip = onNewTrip)
        }
    }

    // The dialog exists only while a plan is pending. Setting pendingDelete back to null removes
    // it.
    pendingDelete?.let { plan ->
        Dialog(onDismissRequest = { if (deletingId == null) pendingDelete = null }) {
            Column(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(PtlsColors.secondaryBackground)
                    .padding(start = 18.dp, top = 20.dp, end = 18.dp, bottom = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = "删除这个计划？",
                    color = PtlsColors.bodyText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                )
                // The plan name is placed inside the corner brackets of the confirmation sentence.
                Text(
                    text = "「${plan.planName}」删除后无法恢复。",
                    color = PtlsColors.secondaryText,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The delete action is a clickable Row with a weight of 1f and a red outline,
                    // matching the width of the cancel pill next to it.
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .border(1.dp, PtlsColors.error.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
                            .clickable {
                                // The state objects are passed rather than their values, so
                                // deleteTripPlan can close this dialog and clear the revealed row
                                // before deleting.
                                viewModel.deleteTripPlan(plan, pendingDeleteState, cancelConfirm)
                            },
                        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        PtlsFinalIcon(PtlsFinalIcon.Trash, modifier = Modifier.size(15.dp), tint = PtlsColors.errInk)
                        Text(text = "删除", color = PtlsColors.errInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                    // Cancel clears only pendingDelete. cancelConfirm is left as it is, so a
                    // revealed row stays revealed.
                    PtlsBrandPillButton(
                        text = "取消",
                        onClick = { pendingDelete = null },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }

}

/**
 * These public constants are not read by the composables below, which spell their texts inline
 * with escape sequences.
 */
const val TRIP_PLAN_LIST_SIGNED_OUT_TEXT = "登录后可以查看和新建出行计划"

const val TRIP_PLAN_LIST_LOGIN_ACTION = "登录 / 注册"

const val TRIP_PLAN_LIST_LOGIN_HINT = "计划保存在你的账号里，换手机登录也能看到"

private fun selectedPlanOf(state: MutableState<TripPlanItem?>): TripPlanItem? = state.value

/**
 * Takes a read-only State because it reads the view model's deleting id, which the list never
 * writes.
 */
private fun selectedIdOf(state: State<Long?>): Long? = state.value

/**
 * Together with setSelectedId, this is the only path by which the list and the dialog write the
 * two screen-held cells.
 */
private fun setSelectedPlan(state: MutableState<TripPlanItem?>, plan: TripPlanItem?) {
    state.value = plan
}

private fun setSelectedId(state: MutableState<Long?>, id: Long?) {
    state.value = id
}

/**
 * Reads the revealed-row cell, which tripPlanListBody receives as state2.
 */
private fun activeIdOf(state: MutableState<Long?>): Long? = state.value

// Reloads the list when the screen resumes while the list still needs a login.
private fun DisposableEffectScope.observeLoginOnResume(
    owner: LifecycleOwner,
    model: TripPlanListViewModel,
): DisposableEffectResult {
    // Reads model.state.value at the moment of the event rather than a composed snapshot. For
    // example, after returning from login, a Failed state with needsLogin reloads, while a Loaded
    // state does nothing.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME && tripPlanListNeedsLogin(model.state.value)) {
            model.load()
        }
    }
    // A newly added observer is brought up to the lifecycle's current state, so if the screen is
    // already resumed, ON_RESUME is also delivered at once.
    owner.lifecycle.addObserver(observer)
    // Removing the observer on dispose keeps it from outliving this composition and from holding
    // the view model.
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

/**
 * The parameters map as follows: state is the deleting id, state1 is the plan pending delete, and
 * state2 is the revealed row id. Reading their values here means changes recompose this part.
 */
@Composable
private fun tripPlanListBody(
    onSelect: (Long) -> Unit,
    state: State<Long?>,
    state1: MutableState<TripPlanItem?>,
    state2: MutableState<Long?>,
    plans: List<TripPlanItem>,
) {
    // A delete request from a row stores the plan in state1, which opens the confirmation dialog
    // in TripPlanListScreen.
    TripPlanListContent(
        plans = plans,
        deletingPlanId = selectedIdOf(state),
        onPlanClick = onSelect,
        onDelete = { setSelectedPlan(state1, it) },
        revealedPlanId = activeIdOf(state2),
        onRevealChange = { setSelectedId(state2, it) },
    )
}

/**
 * The order matters: the pending plan is cleared first, which closes the dialog, then the revealed
 * id, and only then is delete called with the plan's id.
 */
private fun TripPlanListViewModel.deleteTripPlan(
    model: TripPlanItem,
    item: MutableState<TripPlanItem?>,
    display: MutableState<Long?>,
) {
    setSelectedPlan(item, null)
    setSelectedId(display, null)
    delete(model.id)
}

@Composable
fun TripPlanListTopBar(
    onBack: () -> Unit,
    onRefresh: () -> Unit,
) {
    // Called with the same background colour that the bar itself uses.
    SyncStatusBarIcons(PtlsColors.secondaryBackground)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(PtlsColors.secondaryBackground)
            .statusBarsPadding()
            .padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back control is a text glyph inside an IconButton, so it gets the button's touch
        // target.
        IconButton(onClick = onBack) {
            Text("‹", color = PtlsColors.mutedText, fontSize = 28.sp)
        }
        Text(
            "我的出行计划",
            color = PtlsColors.bodyText,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
        )
        // A 48dp clickable circle wraps a 34dp drawn circle, giving a larger touch area than the
        // visible badge. The semantics block supplies the description and button role, because a
        // plain Box has neither.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .clickable { onRefresh() }
                .semantics { contentDescription = "刷新"; role = Role.Button },
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .background(PtlsColors.brandGreenLight.copy(alpha = 0.09f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                PtlsFinalIcon(PtlsFinalIcon.Refresh, Modifier.size(19.dp), planListAccent())
            }
        }
    }
}

/**
 * now defaults to the current date on each composition and feeds both the stats and the card
 * chips, so a caller can pass a fixed date.
 */
@Composable
internal fun TripPlanListContent(
    plans: List<TripPlanItem>,
    revealedPlanId: Long?,
    onRevealChange: (Long?) -> Unit,
    onPlanClick: (Long) -> Unit,
    onDelete: (TripPlanItem) -> Unit,
    deletingPlanId: Long? = null,
    onChecklistClick: (Long) -> Unit = {},
    now: LocalDate = LocalDate.now(),
) {
    // === Stats strip + plan cards ===
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // An empty list shows a single empty-state item and no stats strip.
        if (plans.isEmpty()) {
            item {
                TripPlanListEmptyState()
            }
        } else {
            item {
                // The stats are recomputed from the full plan list and now on every composition of
                // this item.
                TripPlanListStatsRow(
                    stats = TripPlanListPresentation.stats(plans, now),
                )
            }
            // Plan ids are the item keys, so they must be unique: LazyColumn throws on duplicate
            // keys. Swiping to delete is off on the plan matching deletingPlanId.
            val row = TripPlanListItemContent(plans, deletingPlanId, revealedPlanId, onRevealChange, onDelete, now, onPlanClick)
            items(count = plans.size, key = { plans[it].id }) { index -> row(this, index) }
        }
    }
}

@Composable
private fun TripPlanListStatsRow(stats: TripPlanListStats) {
    // The shadow uses clip = false so it is drawn outside the card, and the background uses the
    // same large shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(elevation = PtlsElevation.soft, shape = PtlsShapes.large, clip = false)
            .background(color = PtlsColors.surfaceCard, shape = PtlsShapes.large)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PlanListStat(
            value = "${stats.planCount}",
            label = "计划",
        )
        PlanListStatDivider()
        PlanListStat(
            value = stats.nearestDepartureDays?.toString() ?: "—",
            label = "距最近出发·天",
        )
        PlanListStatDivider()
        PlanListStat(
            value = stats.checklistPercent?.let { "$it%" } ?: "—",
            label = "清单进度",
        )
    }
}

// A stat column (value over label), its thin vertical divider, and the helper that picks
// the accent colour for the stat value.

@Composable
private fun RowScope.PlanListStat(
    value: String,
    label: String,
) {
    // This is an extension on RowScope so that weight(1f) is available. The three stats then share
    // the row width equally.
    Column(
        modifier = Modifier.weight(1f),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = value,
            color = planListAccent(),
            fontSize = 20.sp,
            fontWeight = FontWeight.ExtraBold
        )
        Text(
            text = label,
            color = PtlsColors.TertiaryText,
            fontSize = 12.sp,
            maxLines = 1
        )
    }
}

@Composable
private fun PlanListStatDivider() {
    Box(
        modifier = Modifier
            .width(1.dp)
            .height(34.dp)
            .background(PtlsColors.BrandPanel.copy(alpha = 0.10f))
    )
}

/**
 * Uses a fixed teal in dark theme and the brand green otherwise. Both the stat values and the
 * refresh icon use it.
 */
private fun planListAccent(): Color =
    if (PtlsColors.isDarkTheme) Color(0xFF7FAEA0) else PtlsColors.BrandGreen

// Card presenting one trip plan in the list.
@Composable
fun TripPlanListCard(
    plan: TripPlanItem,
    disabled: Boolean,
    today: LocalDate,
    onClick: () -> Unit,
) {
    // The shadow is drawn before the background and the clip, and the clip comes before clickable,
    // so the ripple stays inside the rounded card. The test tag includes the id, for example
    // "trip_plan_card_42".
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag("trip_plan_card_${plan.id}")
                .shadow(PtlsElevation.soft, PtlsShapes.large, clip = false)
                .background(PtlsColors.surfaceCard, PtlsShapes.large)
                .clip(PtlsShapes.large)
                .clickable(enabled = !disabled, onClick = onClick),
    ) {
        // The cover band sits above the text block, inside the card's clip.
        TripPlanCoverBand(plan)
        Column(
            Modifier.fillMaxWidth()
                .padding(start = 14.dp, top = 11.dp, end = 14.dp, bottom = 13.dp),
        ) {
            Text(
                plan.planName,
                color = PtlsColors.bodyText,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Trip40ListDraftInfo(plan)
            // When the presentation returns a null subtitle, no subtitle line is drawn.
            TripPlanListPresentation.subtitle(plan)?.let { subtitle ->
                Text(
                    subtitle,
                    color = PtlsColors.secondaryText,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 9.dp, bottom = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The status chip always appears first in the row.
                TripPlanListChipView(TripPlanListPresentation.listChip(plan, today))
                // Counts that are null add nothing to the row. For example, a peopleCount of 3
                // shows "3 人".
                plan.peopleCount?.let { PlanMeta(PtlsFinalIcon.People, "$it 人") }
                plan.carCount?.let { PlanMeta(PtlsFinalIcon.Car, "$it 车") }
                val stops = TripPlanListPresentation.stopCount(plan)
                // A stop count of zero hides the stop text.
                if (stops > 0) {
                    Text(
                        "$stops 个停靠点",
                        color = PtlsColors.tertiaryText,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The checklist counts are read once here and used below to choose the colour of the
            // full bar.
            val checklist = TripPlanListPresentation.checklistCounts(plan)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This is the track. The fill inside takes a fraction of its width.
                Box(
                    modifier =
                        Modifier.weight(1f)
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(PtlsColors.brandGreenLight.copy(alpha = 0.12f)),
                ) {
                    // fillMaxWidth(progress) takes a fraction, so 0.5 fills half of the track. A
                    // progress of 0 skips the fill entirely.
                    val progress = TripPlanListPresentation.checklistProgress(plan)
                    if (progress > 0f) {
                        Box(
                            modifier =
                                Modifier.fillMaxHeight()
                                    .fillMaxWidth(progress)
                                    .background(
                                        if (checklist != null && checklist.done == checklist.total) {
                                            PtlsColors.success
                                        } else {
                                            PtlsColors.brandGreenLight
                                        },
                                    ),
                        )
                    }
                }
                Text(
                    TripPlanListPresentation.checklistLabel(plan),
                    color = PtlsColors.tertiaryText,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
private fun TripPlanCoverBand(item: TripPlanItem) {
    // Copied into a local so the null check below smart-casts for VariantAsyncImage.
    val coverImage = item.coverImage
    // When coverImage is null, only the gradient is shown.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(96.dp)
            .background(Brush.linearGradient(colors = listOf(Color(0xFF5A8F82), PtlsColors.brandMountain))),
    ) {
        if (coverImage != null) {
            // matchParentSize fills the 96dp band, and Crop scales the image to cover it.
            VariantAsyncImage(
                selection = coverImage,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

@Composable
private fun TripPlanListChipView(chip: TripPlanListChip) {
    // Every when branch must assign all three vals. Because the when is exhaustive over the chip
    // type, each one is definitely assigned before the Row uses it.
    val containerColor: Color
    val contentColor: Color
    val icon: PtlsFinalIcon
    when (chip) {
        TripPlanListChip.RouteReady -> {
            containerColor = PtlsColors.success.copy(alpha = 0.16f)
            contentColor = if (PtlsColors.isDarkTheme) PtlsColors.success else Color(0xFF3E7A5F)
            icon = PtlsFinalIcon.Check
        }
        is TripPlanListChip.Countdown -> {
            containerColor = PtlsColors.brandGreen.copy(alpha = 0.16f)
            contentColor = if (PtlsColors.isDarkTheme) PtlsColors.brandGreenLight else PtlsColors.brandGreen
            icon = PtlsFinalIcon.Clock
        }
        // Departed and Undated share the same muted container, text colour and clock icon.
        TripPlanListChip.Departed,
        TripPlanListChip.Undated -> {
            containerColor = PtlsColors.surfaceSoft
            contentColor = PtlsColors.tertiaryText
            icon = PtlsFinalIcon.Clock
        }
    }

    Row(
        modifier = Modifier
            .background(containerColor, RoundedCornerShape(999.dp))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        PtlsFinalIcon(
            icon = icon,
            modifier = Modifier.size(12.dp),
            tint = contentColor,
        )
        Text(
            text = TripPlanListPresentation.chipText(chip),
            color = contentColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

@Composable
private fun PlanMeta(icon: PtlsFinalIcon, text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PtlsFinalIcon(
            icon = icon,
            modifier = Modifier.size(13.dp),
            tint = PtlsColors.tertiaryText,
        )
        Text(
            text = text,
            color = PtlsColors.tertiaryText,
            fontSize = 12.sp,
            maxLines = 1,
        )
    }
}

/**
 * Returns true only for a Failed state whose needsLogin is set. Loading and Loaded both return
 * false.
 */
fun tripPlanListNeedsLogin(state: TripPlanLoadState<*>): Boolean = state is TripPlanLoadState.Failed && state.needsLogin

@Composable
private fun TripPlanListSignedOut() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "\u767b\u5f55\u540e\u53ef\u4ee5\u67e5\u770b\u548c\u65b0\u5efa\u51fa\u884c\u8ba1\u5212",
            color = PtlsColors.secondaryText,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
fun TripPlanListLoginBar(onLoginClick: () -> Unit) {
    // A rectangle with no rounding is the shape the shadow is drawn for.
    val barShape = androidx.compose.foundation.shape.RoundedCornerShape(0.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(elevation = 10.dp, shape = barShape, clip = false)
            .background(PtlsColors.secondaryBackground)
            .navigationBarsPadding()
            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = "\u8ba1\u5212\u4fdd\u5b58\u5728\u4f60\u7684\u8d26\u53f7\u91cc\uff0c\u6362\u624b\u673a\u767b\u5f55\u4e5f\u80fd\u770b\u5230",
            modifier = Modifier.fillMaxWidth(),
            color = PtlsColors.secondaryText,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
        PtlsPrimaryButton(
            text = "\u767b\u5f55 / \u6ce8\u518c",
            onClick = onLoginClick,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
fun TripPlanListBottomBar(onCreateClick: () -> Unit, onNewTrip: () -> Unit = {}) {
    val barShape = androidx.compose.foundation.shape.RoundedCornerShape(0.dp)
    // The bar layout matches TripPlanListLoginBar, so the bottom area keeps the same height and
    // shadow when switching between the two.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(elevation = 10.dp, shape = barShape, clip = false)
            .background(PtlsColors.secondaryBackground)
            .navigationBarsPadding()
            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 14.dp),
    ) {
        // The plan wizard and the trip editor's new trip (Trip40NewScreen) side by side.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            PtlsPrimaryButton(
                text = "\u65b0\u5efa\u8ba1\u5212",
                icon = PtlsFinalIcon.Plus,
                onClick = onCreateClick,
                modifier = Modifier.weight(1f),
            )
            PtlsSecondaryButton(text = "新建行程", onClick = onNewTrip, modifier = Modifier.weight(1f).testTag("trip_plan_list_new_trip"))
        }
    }
}

private fun tripPlanHasActiveFilter(filterRegion: String?, filterTag: TripPlanTag?): Boolean =
    !filterRegion.isNullOrEmpty() || filterTag != TripPlanTag.TRIP_PLAN

/**
 * Generic over the loaded value. Loading shows a centred spinner, Failed shows its message with a
 * retry button, and Loaded passes the value to content.
 */
@Composable
private fun <T> StateContainer(
    state: TripPlanLoadState<T>,
    onRetry: () -> Unit,
    content: @Composable (T) -> Unit,
) {
    when (state) {
        TripPlanLoadState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = PtlsColors.brandGreen)
        }
        is TripPlanLoadState.Failed -> Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The failure message text comes from the state itself. The retry button calls the
            // same onRetry that the screen wires to load.
            Text(state.message, color = PtlsColors.secondaryText, fontSize = 14.sp, textAlign = TextAlign.Center)
            PtlsSecondaryButton(text = "重试", onClick = onRetry)
        }
        is TripPlanLoadState.Loaded -> content(state.value)
    }
}

@Composable
private fun TripPlanListEmptyState() {
    // The top padding of 80dp pushes the empty state down inside the LazyColumn item, because that
    // item has no full height to centre in.
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 80.dp, start = 32.dp, end = 32.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PtlsFinalIcon(PtlsFinalIcon.Plan, Modifier.size(40.dp), PtlsColors.tertiaryText)
        Text("还没有出行计划", color = PtlsColors.bodyText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text("点下方「新建计划」，选一条线路或从空白开始", color = PtlsColors.secondaryText, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}

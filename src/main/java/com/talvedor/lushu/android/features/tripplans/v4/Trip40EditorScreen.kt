/*
 * Shows and edits a multi-day trip plan on one Compose screen. Trip40Editor only wraps the body in
 * the theme. Trip40EditorBody keeps all screen state in remembered MutableState holders and hands
 * those holders to helpers (applyChange, addStopToDay, issue cards, day rows, dialogs), which
 * write the plan, history, notice and selection directly. Every edit goes through change():
 * without a session, a LaunchedEffect keyed on the plan refreshes local routing and saves the
 * draft; with one, the session's state flow decides which plan is shown. Search and day adjustment
 * take over the whole screen; otherwise a Scaffold list is drawn, followed by dialogs that are
 * opened by state flags.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import android.net.ConnectivityManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.hasUsableInternetNetwork
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.talvedor.lushu.android.features.tripplans.v4.Trip40EditorLabels as Labels

/**
 * The trip editor. Without a live session the plan is a local draft with its own undo history,
 * written to [draftStorage] after each change; with one, every change goes to the backend as a
 * single command and the saved plan comes back from it.
 */
@Composable
fun Trip40Editor(
    plan: Trip40Plan,
    onBack: () -> Unit,
    catalog: Trip40Catalog,
    draftStorage: Trip40DraftStorage? = null,
    notice: String? = null,
    onOpenPay: ((Trip40Plan) -> Unit)? = null,
    onUnlock: (String) -> Unit = {},
    onEditIndependently: () -> Unit = {},
    server: Trip40LiveSession? = null,
    onChecklist: (() -> Unit)? = null,
    comparison: Trip40OrderComparison? = null,
    seasons: Map<String, Trip40SeasonInfo> = emptyMap(),
    onRetrySeasons: (() -> Unit)? = null,
) = Trip40Theme {
    // Arguments are passed by position, so their order must match Trip40EditorBody's parameters
    // (catalog becomes source, notice becomes initialNotice, comparison becomes givenComparison);
    // reordering either list silently swaps values.
    Trip40EditorBody(
        plan, onBack, catalog, draftStorage, notice, onOpenPay, onUnlock, onEditIndependently, server, onChecklist,
        comparison, seasons, onRetrySeasons,
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Trip40EditorBody(
    initial: Trip40Plan,
    onBack: () -> Unit,
    source: Trip40Catalog,
    draftStorage: Trip40DraftStorage?,
    initialNotice: String?,
    onOpenPay: ((Trip40Plan) -> Unit)?,
    onUnlock: (String) -> Unit,
    onEditIndependently: () -> Unit,
    server: Trip40LiveSession?,
    onChecklist: (() -> Unit)?,
    givenComparison: Trip40OrderComparison?,
    seasons: Map<String, Trip40SeasonInfo>,
    onRetrySeasons: (() -> Unit)?,
) {
    // Used for the connectivity service, the token store, the network check and launching
    // navigation.
    val context = LocalContext.current
    // Shared by routing, order comparison, the map picker and launched stop additions; its
    // coroutines are cancelled when the editor leaves composition.
    val scope = rememberCoroutineScope()
    // The plan on screen. It is remembered without a key, so a different `initial` passed later is
    // ignored while this body stays composed.
    val plan = remember { mutableStateOf(initial) }
    // Local undo stack, used by undo() only without a session, and replaced whenever a saved plan
    // arrives from the session.
    val history = remember { mutableStateOf(Trip40History(initial)) }
    // Raw day selection; it can point past the last day after days are removed, so screen code
    // reads the clamped d instead.
    val selected = remember { mutableStateOf(0) }
    // Only the value "days" is tested: it shows all days, while any other value ("day", "edit")
    // shows the selected day alone.
    val mode = remember { mutableStateOf("days") }
    val backupOpen = remember { mutableStateOf(false) }
    // Seeded once from initialNotice; any later change to that argument is not picked up.
    val notice = remember { mutableStateOf(initialNotice) }
    // When non-null, the notice banner also offers an undo button.
    val noticeAction = remember { mutableStateOf<String?>(null) }
    val reconcileDraft = remember { mutableStateOf(false) }
    // A plan without a live session is a draft from the start.
    val localDraft = remember { mutableStateOf(server == null) }
    // The stop whose menu is open; null keeps the menu closed.
    val stopMenu = remember { mutableStateOf<Trip40Stop?>(null) }
    // searching, lodging and replaceStay are set together by openSearch and read when a search
    // result comes back.
    val searching = remember { mutableStateOf(false) }
    val lodging = remember { mutableStateOf(false) }
    val replaceStay = remember { mutableStateOf(false) }
    val dayMenu = remember { mutableStateOf(false) }
    val splitPreview = remember { mutableStateOf<Trip40Plan?>(null) }
    // Keys from Trip40Issue.dismissKey for issues the user hid; issues whose key is in this set
    // are filtered out below.
    val dismissed = remember { mutableStateOf(emptySet<String>()) }
    val candidate = remember { mutableStateOf<Trip40Stop?>(null) }
    // Holder passed to saveDraft; remembered once, so a new draftStorage argument is not picked
    // up.
    val storage = remember { mutableStateOf(draftStorage) }
    // Local routing for the current plan. Its state is shown only when the session provides no
    // routing state of its own.
    val routing = remember { Trip40Routing(scope, null) }
    // A supplied comparison is used as given; otherwise one is created on the editor's scope. In
    // both cases the DisposableEffect below releases it.
    val comparison = remember { givenComparison ?: Trip40OrderComparison(scope, null) }
    // Names a picked map point by reverse lookup through the catalog.
    val picker = remember { Trip40MapPicker(scope, { latitude, longitude -> source.reverse(latitude, longitude).name }) }
    var more by remember { mutableStateOf(false) }
    var adjusting by remember { mutableStateOf(false) }
    var editingInfo by remember { mutableStateOf(false) }
    // Day index chosen by the navigation button; non-null opens the navigation dialog.
    var navigating by remember { mutableStateOf<Int?>(null) }
    // "title" or "note": which day text the DayTextDialog edits.
    var dayText by remember { mutableStateOf<String?>(null) }
    var moving by remember { mutableStateOf<Trip40Stop?>(null) }
    // Dialog title and text; a null text means the introduction is locked or failed to load.
    var reading by remember { mutableStateOf<Pair<String, String?>?>(null) }

    // Without a session, a default Trip40SyncState stands in, so later reads of busy, metrics,
    // undo and routingEnabled need no null checks.
    val sync = server?.state?.collectAsState()?.value ?: Trip40SyncState()
    val saved = server?.routing?.state?.collectAsState()?.value
    val localRoad by routing.state.collectAsState()
    // The session's routing state takes precedence over the local one and is copied into the same
    // Trip40RoadState shape.
    val road = saved?.let { Trip40RoadState(it.real, it.failures, it.computing) } ?: localRoad
    val order by comparison.state.collectAsState()
    val pick by picker.state.collectAsState()
    val p = plan.value
    // Clamps the selection into range, for example selected 5 with 3 days gives 2. A plan must
    // keep at least one day, because coerceIn(0, -1) throws.
    val d = selected.value.coerceIn(0, p.days.lastIndex)
    // Built from the road failures, real routes, season data and the session's failure contexts,
    // then hidden issues are dropped by their key for the current plan.
    val issues = Trip40Issues.list(p, road.failures, road.real, seasons, saved?.failureContexts.orEmpty())
        .filterNot { it.dismissKey(p) in dismissed.value }

    // With a live session the screen shows the saved plan: an edit stays on screen only while it is
    // being saved, and one the backend refused is kept as the session's draft to restore.
    LaunchedEffect(sync.plan, sync.busy) {
        // Until the session has a saved plan, the local copy stays on screen.
        val latest = sync.plan ?: return@LaunchedEffect
        // While a command is in flight the edited plan stays; when busy clears, the effect reruns
        // because it is keyed on busy and shows the saved plan.
        if (sync.busy) return@LaunchedEffect
        plan.value = latest
        // History restarts from the saved plan, so local undo never mixes with the session's own
        // undo.
        history.value = Trip40History(latest)
        // Marks the plan as a draft while the session holds a refused edit.
        localDraft.value = sync.draft != null
    }
    // Runs on first composition and again for each new plan value.
    LaunchedEffect(p) {
        // Routing is refreshed for every plan, with or without a session.
        routing.update(p)
        // The local id is preferred over the plan id as the draft key; a plan with neither is not
        // saved.
        val key = p.localId ?: p.planId
        if (server == null && key != null) {
            try {
                // The write runs on the IO dispatcher so storage access stays off the main thread.
                withContext(Dispatchers.IO) { saveDraft(key, storage, plan) }
            } catch (error: CancellationException) {
                // Rethrown so that a newer plan restarting this effect cancels the save without
                // showing a failure notice.
                throw error
            } catch (error: Exception) {
                // Any other failure only shows a notice; the plan stays in memory.
                informNotice(notice, noticeAction, "本机草稿暂未保存成功")
            }
        }
    }
    // Keyed on the remembered routing, so the network callback is registered once per composition.
    // The manager may be null, and any exception from registration is swallowed by runCatching.
    DisposableEffect(routing) {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        // The callback gets the scope, the session and the local routing.
        val callback = Trip40NetworkCallback(scope, server, routing)
        runCatching { manager?.registerDefaultNetworkCallback(callback) }
        // The returned object runs on dispose and receives the manager and callback it needs.
        Trip40NetworkDisposable(this, routing, manager, callback)
    }
    DisposableEffect(comparison) { Trip40ComparisonDisposable(comparison) }

    // The only path for edits from this body; message becomes the notice text for the change.
    fun change(next: Trip40Plan, message: String) = applyChange(
        server, sync, notice, noticeAction, reconcileDraft, plan, localDraft, history, selected, next, message,
    )
    // With a session, the session's undo or redo is used; otherwise the local history moves and
    // its current plan is shown as a draft. Either way the notice and its undo action are cleared.
    fun undo(redo: Boolean) {
        if (server != null) server.undo(redo) else {
            if (redo) history.value.redo() else history.value.undo()
            plan.value = history.value.current
            localDraft.value = true
        }
        notice.value = null
        noticeAction.value = null
    }
    // forLodging selects a stay search (passed on as showHeader); replacing means a chosen stay
    // replaces the current one.
    fun openSearch(forLodging: Boolean, replacing: Boolean) {
        lodging.value = forLodging
        replaceStay.value = replacing
        searching.value = true
    }

    // The search takes over the whole screen; the return skips the Scaffold and every dialog
    // below.
    if (searching.value) {
        Trip40SearchScreen(
            plan = p,
            selectedIndex = d,
            onBack = { searching.value = false },
            catalog = source,
            showHeader = lodging.value,
            onDaysChanged = { days ->
                searching.value = false
                change(p.copy(days = days), "已加进行程")
            },
            onDaySelected = { day ->
                searching.value = false
                setSelected(selected, day)
                setMode(mode, "day")
            },
            onQueryChanged = onUnlock,
        ) { day, stop, atEnd ->
            val replacing = replaceStay.value && stop.hotel
            // Search closes before the coroutine starts, so the editor reappears while the stop is
            // being added.
            searching.value = false
            scope.launch {
                // Replacement happens only when the search was opened for it and the chosen stop
                // is a hotel; any other pick goes through the normal add.
                if (replacing) {
                    // readPlan reads the holder when the coroutine runs rather than the captured
                    // p, so edits made in between are included.
                    val next = Trip40Rules.add(readPlan(plan), day, stop, atEnd)
                    // Adding the stay and calling Trip40Rules.status on it with true are submitted
                    // as one change carrying one notice.
                    change(Trip40Rules.status(next, day, stop.id, true), "已换成「${stop.name}」")
                } else {
                    // Receives every holder it may write, so it can report, apply or defer the
                    // addition itself.
                    addStopToDay(stop, source, day, atEnd, notice, noticeAction, plan, server, sync, reconcileDraft, localDraft, history, selected, candidate)
                }
            }
        }
        return
    }
    // The day adjustment screen also replaces the editor, and it is disabled while a session
    // command is in flight.
    if (adjusting) {
        Trip40AdjustScreen(plan = p, onBack = { adjusting = false }, enabled = !sync.busy) { next ->
            adjusting = false
            change(next, "已调整天数")
        }
        return
    }

    Scaffold(
        containerColor = TripPaper,
        topBar = {
            Row(Modifier.statusBarsPadding(), verticalAlignment = Alignment.CenterVertically) {
                Trip40TextButton(onBack, content = Labels.topBarBackLabel)
                // Long trip names are cut to one line so the back and more buttons keep their
                // room.
                Text(p.name, Modifier.weight(1f), fontSize = 19.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Trip40TextButton({ more = true }, Modifier.testTag("trip40_more"), content = Labels.moreLabel)
            }
        },
        bottomBar = {
            Column(Modifier.navigationBarsPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A day index is passed only when a single day is shown; in all-days mode it is
                // null. The pair's first value opens navigation and its second is the button
                // label.
                val target = Trip40Rules.navTarget(p, d.takeIf { mode.value != "days" }, LocalDate.now())
                Trip40Primary(target.second, { navigating = target.first }, Modifier.fillMaxWidth().testTag("trip40_navigate"))
                // The save button appears only for a local draft, and it hands over the plan as
                // read at the moment of the click.
                if (server == null && onOpenPay != null) Trip40Primary("保存行程", { onOpenPay(readPlan(plan)) }, Modifier.fillMaxWidth(), accent = true)
            }
        },
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding).testTag("trip40_editor"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Text(Trip40MetricPresentation.status(p, sync.metrics, road, dismissed.value, seasons), fontSize = 15.sp)
                Trip40Rules.dateRange(p)?.let { Text(it, fontSize = 13.sp, color = TripMuted) }
                // The progress bar shows while a session command or any road computation is
                // running.
                if (sync.busy || road.computing.isNotEmpty()) LinearProgressIndicator(Modifier.fillMaxWidth())
                // The map's place: without map service it only carries the note on straight-line estimates.
                if (server == null || !sync.routingEnabled) Box(Modifier.fillMaxWidth().height(200.dp).background(TripCard)) { Labels.mapServiceOffNote() }
            }
            // The notice banner is its own list item, drawn only while a notice is set.
            notice.value?.let { text ->
                item {
                    Column(Modifier.testTag("trip40_notice")) {
                        Text(text, fontSize = 13.sp)
                        Row {
                            // Undoes the change the notice reports, through the same undo path as
                            // the menu.
                            if (noticeAction.value != null) Trip40TextButton({ undo(false) }, content = Labels.noticeUndoLabel)
                            Trip40TextButton({ notice.value = null; noticeAction.value = null }, content = Labels.closeNoticeLabel)
                            // The quota notice is recognised by exact text equality with the
                            // current quota message, and only then offers more days.
                            if (Trip40Rules.quotaMessage(p) == text) Trip40TextButton(onEditIndependently) { Text("开通更多天数") }
                        }
                    }
                }
            }
            // Session problems are listed only when a session exists.
            if (server != null) syncPanel(sync, server, onBack, reconcileDraft)
            saved?.message?.let { item { Text(it, fontSize = 13.sp, color = TripMuted) } }
            saved?.notice?.let { item { Text(it, fontSize = 13.sp, color = TripMuted) } }
            if (onRetrySeasons != null) item { Trip40TextButton(onRetrySeasons, content = Labels.retrySeasonsLabel) }
            // In single-day mode only issues of the selected day are shown.
            val shown = if (mode.value == "days") issues else issues.filter { it.day == d }
            if (shown.isEmpty()) item(content = Labels.nothingToHandleNote)
            // Groups are drawn in the fixed order block, warn, tip; an issue with any other level
            // is never shown.
            listOf("block", "warn", "tip").forEach { level ->
                val group = shown.filter { it.level == level }
                // The card receives every holder so that fixes applied from an issue go through
                // the same state as manual edits.
                val card = Trip40IssueCard(
                    group, level, selected, mode, server, sync, plan, history, routing.provider, routing, scope, source, onUnlock,
                    comparison, notice, noticeAction, reconcileDraft, localDraft, splitPreview, dayMenu, stopMenu, searching, lodging,
                    replaceStay, dismissed,
                )
                items(group.size) { card(this, it) }
            }
            if (mode.value == "days") {
                val row = Trip40DayRow(p.days, selected, mode, backupOpen, road, server, sync, issues, plan, localDraft)
                // Rows are keyed by day id so their item state follows a day when days are
                // reordered or removed.
                items(p.days.size, key = { p.days[it].id }) { row(this, it) }
                item {
                    Trip40TextButton({
                        // A free day is appended only when the rules allow it; otherwise the quota
                        // message is shown as the notice.
                        if (Trip40Rules.canAddDay(p)) change(p.copy(days = p.days + Trip40Day(free = true)), "已在最后加一天")
                        else informNotice(notice, noticeAction, Trip40Rules.quotaMessage(p).orEmpty())
                    }, Modifier.testTag("trip40_add_day"), content = Labels.addDayAtEndLabel)
                }
            } else {
                // Single-day mode: the selected day's card, stops, stay controls and backups.
                dayItems(
                    p, d, mode, selected, backupOpen, plan, server, sync, notice, noticeAction, reconcileDraft, localDraft,
                    history, stopMenu, dayMenu, road, onFindPlace = { openSearch(false, false) },
                    onFindStay = { replacing -> openSearch(true, replacing) },
                    onReorder = { ids ->
                        // A saved plan is compared over real roads first; a local draft takes the estimate.
                        val original = sync.plan
                        if (server == null || original == null) change(Trip40Adjust.applyOrder(p, d, ids), "已按顺路调整顺序")
                        else comparison.compare(Trip40OrderInput(original, Trip40Adjust.applyOrder(original, d, ids), p.days[d].id))
                    },
                    onGuides = {
                        scope.launch {
                            // Guides are joined with blank lines between them; an inaccessible
                            // guide shows a renewal hint in place of its text, and an empty result
                            // shows a fallback line.
                            reading = "官方攻略" to try {
                                source.guides(p.days[d]).joinToString("\n\n") { guide ->
                                    guide.title + "\n" + if (guide.accessible) guide.text else "续费后可看介绍"
                                }.ifBlank { "这一天没有官方攻略" }
                            } catch (error: CancellationException) {
                                // Cancellation propagates so that leaving the screen does not open
                                // the dialog.
                                throw error
                            } catch (error: Exception) {
                                // A failure is shown as the dialog text, not as the locked note.
                                error.trip40Message()
                            }
                        }
                    },
                )
            }
        }
    }

    if (more) {
        AlertDialog(
            onDismissRequest = { more = false },
            title = Labels.moreMenuTitle,
            text = {
                Column {
                    Trip40TextButton({ more = false; adjusting = true }, content = Labels.adjustDaysLabel)
                    Trip40TextButton({ more = false; editingInfo = true }, content = Labels.editNameAndDateLabel)
                    onChecklist?.let { Trip40TextButton({ more = false; it() }, content = Labels.checklistLabel) }
                    // With a session, undo also requires that no command is in flight.
                    val canUndo = if (server == null) history.value.canUndo else sync.undo.canUndo && !sync.busy
                    val canRedo = if (server == null) history.value.canRedo else sync.undo.canRedo && !sync.busy
                    Trip40TextButton({ more = false; undo(false) }, enabled = canUndo, content = Labels.undoLastLabel)
                    Trip40TextButton({ more = false; undo(true) }, enabled = canRedo, content = Labels.redoLastLabel)
                    // Reloading from the cloud is offered only with a session.
                    if (server != null) Trip40TextButton({ more = false; server.reloadLatest() }, content = Labels.reloadCloudLabel)
                }
            },
            confirmButton = { Trip40TextButton({ more = false }, content = Labels.moreMenuBackLabel) },
        )
    }
    // The name and date editor applies its result as an ordinary change.
    if (editingInfo) Trip40InfoDialog(p, { editingInfo = false }) { next ->
        editingInfo = false
        change(next, "已更新名字和出发日期")
    }
    navigating?.let { day ->
        val owner = TokenStore.shared(context).readToken().orEmpty()
        // viewModel() returns the instance of the nearest ViewModelStoreOwner, so the same view
        // model is reused each time navigation opens.
        val navigation: Trip40NavigationViewModel = viewModel()
        // The bound session is rebuilt only when the owner or the plan ids change; the id falls
        // back from planId to localId to empty.
        val session = remember(owner, p.planId, p.localId) { navigation.bind(owner, p.planId ?: p.localId.orEmpty()) }
        // The dialog is told it is offline when no usable network is present, and it launches
        // navigation with the points and that flag.
        Trip40NavigationDialog(p, day, !context.hasUsableInternetNetwork(), { navigating = null }, session) { points, offline ->
            Trip40Navigation.launch(context, points, offline)
        }
    }
    // Merge, extra day and delete close the menu here through onChange; split, note and title
    // close it inside the dialog.
    if (dayMenu.value) dayMenuDialog(p, d, dayMenu, mode, splitPreview, onTitle = { dayText = "title" }, onNote = { dayText = "note" }) { next, message ->
        dayMenu.value = false
        change(next, message)
    }
    // The dialog's result replaces day d through patch; the notice text depends on which field was
    // edited.
    dayText?.let { field -> DayTextDialog(p.days[d], field, { dayText = null }) { next ->
        dayText = null
        change(p.patch(d) { next }, if (field == "title") "已改标题" else "已更新备注和出发时间")
    } }
    // Shows day d and the day after it from the split plan, for example days 3 and 4 when d is 2.
    splitPreview.value?.let { preview ->
        AlertDialog(
            onDismissRequest = { splitPreview.value = null },
            title = Labels.splitDialogTitle,
            text = { Text(preview.days.indices.drop(d).take(2).joinToString("\n") { "第 ${it + 1} 天 · ${Trip40Rules.title(preview, it)}" }) },
            confirmButton = { Trip40TextButton({ splitPreview.value = null; change(preview, "已拆成两天") }, content = Labels.confirmSplitLabel) },
            dismissButton = { Trip40TextButton({ splitPreview.value = null }, content = Labels.keepDayWholeLabel) },
        )
    }
    // The stop menu stays open until one of its actions or a dismissal clears stopMenu.
    stopMenu.value?.let { stop ->
        stopMenuDialog(stop, p, d, stopMenu, mode, onMove = { moving = stop }, onStay = { openSearch(true, true) }, onRead = {
            scope.launch {
                // A failed load yields null, so the dialog shows the same locked note as a locked
                // introduction.
                reading = stop.name to try {
                    source.introduction(stop)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    null
                }
            }
        }) { next, message -> change(next, message) }
    }
    moving?.let { stop ->
        val from = p.days.indexOfFirst { day -> day.stops.any { it.id == stop.id } }.coerceAtLeast(0)
        Trip40DayPicker(p, "移到哪一天", from, { moving = null }, disabledDay = from, issues = issues) { to ->
            moving = null
            // The notice counts days from 1, so moving to index 2 reports day 3.
            change(Trip40Rules.move(p, from, stop.id, to), "已移到第 ${to + 1} 天")
        }
    }
    // The reading dialog shows the locked title and note whenever the text is null.
    reading?.let { (title, text) ->
        AlertDialog(
            onDismissRequest = { reading = null },
            title = { if (text == null) Labels.introLockedTitle() else Text(title) },
            text = { if (text == null) Labels.introLockedNote() else Text(text.ifBlank { "暂无介绍" }) },
            confirmButton = { Trip40TextButton({ reading = null }, content = Labels.closeIntroLabel) },
        )
    }
    if (reconcileDraft.value) {
        val local = sync.draft
        val latest = sync.plan
        // The dialog needs a session, its draft and a saved plan; if any is missing, the flag is
        // cleared and nothing is drawn.
        if (server == null || local == null || latest == null) reconcileDraft.value = false else Trip40DraftReconcileDialog(
            sync.draftBase, local, latest, sync.blockedRequest == null,
            onDismiss = { reconcileDraft.value = false },
            onFinish = { reconcileDraft.value = false; server.finishDraftReview(latest.version) },
        ) { target ->
            reconcileDraft.value = false
            // The flag clears first, then the chosen target goes to the session.
            server.submitReconciled(target)
        }
    }
    // The order dialog stays open while comparing, while a preview exists or while a message is
    // set.
    if (order.busy || order.preview != null || order.message != null) {
        val preview = order.preview
        AlertDialog(
            onDismissRequest = { comparison.cancel() },
            title = if (order.busy) Labels.comparingTitle else Labels.orderDialogTitle,
            text = {
                when {
                    order.busy -> Labels.comparingNote()
                    // Distances are truncated to whole kilometres, for example 12.9 shows as 12.
                    preview != null -> Text(
                        "现在约 ${preview.current.km.toInt()} 公里、${Trip40Rules.fmtMinutes(preview.current.minutes)}；" +
                            "按新顺序约 ${preview.proposed.km.toInt()} 公里、${Trip40Rules.fmtMinutes(preview.proposed.minutes)}",
                    )
                    else -> Text(order.message.orEmpty())
                }
            },
            confirmButton = {
                if (preview != null) Trip40TextButton({
                    // The comparison closes before the proposed order, built from the saved plan,
                    // is applied as a change.
                    comparison.cancel()
                    change(preview.input.proposed, "已按顺路调整顺序")
                }, content = Labels.useNewOrderLabel)
            },
            dismissButton = {
                Trip40TextButton({ preview?.let { comparison.keepCurrent(it.input.dayIndex) } ?: comparison.cancel() }, content = Labels.keepOrderLabel)
            },
        )
    }
    // The card appears while a map point is picked; choosing a day hides it before the stop is
    // added.
    if (pick.point != null) Trip40MapPickCard(p, picker, d) { day, stop, atEnd ->
        picker.dismiss()
        scope.launch {
            addStopToDay(stop, source, day, atEnd, notice, noticeAction, plan, server, sync, reconcileDraft, localDraft, history, selected, candidate)
        }
    }
}

/** Errors, outstanding requests and drafts of a live session, with what the user can do about each. */
@OptIn(ExperimentalLayoutApi::class)
private fun LazyListScope.syncPanel(
    sync: Trip40SyncState,
    server: Trip40LiveSession,
    onBack: () -> Unit,
    reconcileDraft: MutableState<Boolean>,
) {
    // The session's notice is shown even when there is nothing to fix.
    sync.notice?.let { item { Text(it, fontSize = 13.sp, color = TripMuted) } }
    val error = sync.error
    // Without an error or a held draft, no problem panel is drawn.
    if (error == null && sync.draft == null) return
    item {
        Column(Modifier.testTag("trip40_sync_problem")) {
            error?.let { Text(it, fontSize = 13.sp) }
            // A draft with no error gets a note that the draft was kept.
            if (error == null) Labels.draftKeptNote()
            FlowRow {
                // Retrying the original request is offered only while one is pending.
                if (sync.pending != null) Trip40TextButton(server::retryOriginal, enabled = !sync.busy, content = Labels.retryOriginalLabel)
                if (sync.draft != null) {
                    // Restoring needs a saved plan, because the reconcile dialog compares the
                    // draft with it.
                    Trip40TextButton({ reconcileDraft.value = true }, enabled = !sync.busy && sync.plan != null, content = Labels.restoreLocalDraftLabel)
                    Trip40TextButton(server::reloadLatest, enabled = !sync.busy, content = Labels.viewLatestKeepDraftLabel)
                } else if (sync.blockedRequest != null) {
                    Trip40TextButton(server::reloadLatest, enabled = !sync.busy, content = Labels.reloadCloudViewOnlyLabel)
                } else {
                    Trip40TextButton(server::reloadLatest, enabled = !sync.busy, content = Labels.reloadCloudLabel)
                }
                // On a conflict the user may also leave the trip.
                if (sync.conflict) Trip40TextButton(onBack, content = Labels.leaveTripLabel)
            }
        }
    }
}

/** The selected day: its card, planned stops with their order controls, tonight's stay and the backups. */
private fun LazyListScope.dayItems(
    p: Trip40Plan,
    d: Int,
    mode: MutableState<String>,
    selected: MutableState<Int>,
    backupOpen: MutableState<Boolean>,
    plan: MutableState<Trip40Plan>,
    server: Trip40LiveSession?,
    sync: Trip40SyncState,
    notice: MutableState<String?>,
    noticeAction: MutableState<String?>,
    reconcileDraft: MutableState<Boolean>,
    localDraft: MutableState<Boolean>,
    history: MutableState<Trip40History>,
    stopMenu: MutableState<Trip40Stop?>,
    dayMenu: MutableState<Boolean>,
    road: Trip40RoadState,
    onFindPlace: () -> Unit,
    onFindStay: (Boolean) -> Unit,
    onReorder: (List<String>) -> Unit,
    onGuides: () -> Unit,
) {
    // d is the clamped index from the body, so this lookup stays in range.
    val day = p.days[d]
    item {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Trip40TextButton(Trip40EditorOpenDays(d, selected, mode, backupOpen), content = Labels.allDaysLabel)
            // The day actions receive the target index; the enabled flags keep it within the days.
            Trip40TextButton(SelectDayAction(d - 1, selected, mode), enabled = d > 0, content = Labels.previousDayLabel)
            Trip40TextButton(SelectDayAction(d + 1, selected, mode), enabled = d < p.days.lastIndex, content = Labels.nextDayLabel)
            // An empty weighted text pushes the menu button to the end of the row.
            Text("", Modifier.weight(1f))
            Trip40TextButton({ dayMenu.value = true }, Modifier.testTag("trip40_day_menu"), content = Labels.menuLabel)
        }
        // The day card gets an empty issue list, because the body already lists this day's issues
        // above.
        Trip40DayCard(d, day, road, server, sync, emptyList(), plan, localDraft)
    }
    val planned = day.planned
    // The prefixes keep planned and backup keys distinct within the same LazyColumn.
    items(planned.size, key = { "planned-" + planned[it].id }) { index ->
        val stop = planned[index]
        Row(Modifier.fillMaxWidth().testTag("trip40_stop_${stop.id}"), verticalAlignment = Alignment.CenterVertically) {
            Text("${index + 1} · ${stop.name}", Modifier.weight(1f), fontSize = 15.sp)
            // A stay has no order buttons; its button searches for a replacement stay.
            if (stop.hotel) {
                Trip40TextButton({ onFindStay(true) }, content = Labels.stayElsewhereLabel)
            } else {
                // Moving earlier is disabled for the first stop and moving later for the last.
                Trip40TextButton(MoveStopEarlierAction(d, stop, plan, server, sync, notice, noticeAction, reconcileDraft, localDraft, history, selected), enabled = index > 0, content = Labels.moveEarlierLabel)
                Trip40TextButton(MoveStopLaterAction(d, stop, plan, server, sync, notice, noticeAction, reconcileDraft, localDraft, history, selected), enabled = index < planned.lastIndex, content = Labels.moveLaterLabel)
            }
            Trip40TextButton(StopMenuSelectAction(stop, stopMenu), content = Labels.menuLabel)
        }
    }
    item {
        FlowRowButtons {
            // The hint appears only when the rules find the day without a stay, and it searches
            // for a new one without replacing anything.
            if (Trip40Rules.missingHotel(p, d)) Trip40TextButton({ onFindStay(false) }, content = Labels.stayUndecidedHint)
            Trip40TextButton(onFindPlace, Modifier.testTag("trip40_find_place"), content = Labels.findPlaceLabel)
            if (day.stops.any { it.official }) Trip40TextButton(onGuides, content = Labels.officialGuidesLabel)
            // The button appears only when a better order exists; its stop ids go to onReorder.
            Trip40Adjust.betterOrder(p, d)?.let { (ids, _) -> Trip40TextButton({ onReorder(ids) }) { Text("排顺路") } }
        }
    }
    // Backups are all stops whose status is anything other than "planned".
    val backups = day.stops.filter { it.status != "planned" }
    if (backups.isNotEmpty()) {
        item {
            // The label shows the backup count and, while open, a collapse hint.
            Trip40TextButton({ backupOpen.value = !backupOpen.value }) { Text("${backups.size} 个备选" + if (backupOpen.value) " · 收起" else "") }
        }
        if (backupOpen.value) {
            val row = Trip40StopRow(backups, stopMenu, plan, d, server, sync, history, selected, notice, noticeAction, reconcileDraft, localDraft)
            items(backups.size, key = { "backup-" + backups[it].id }) { row(this, it) }
        }
    }
}

/**
 * Wraps FlowRow so the experimental layout opt-in stays with this one function.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowButtons(content: @Composable () -> Unit) = FlowRow { content() }

@Composable
private fun dayMenuDialog(
    p: Trip40Plan,
    d: Int,
    dayMenu: MutableState<Boolean>,
    mode: MutableState<String>,
    splitPreview: MutableState<Trip40Plan?>,
    onTitle: () -> Unit,
    onNote: () -> Unit,
    onChange: (Trip40Plan, String) -> Unit,
) {
    AlertDialog(
        onDismissRequest = { dayMenu.value = false },
        title = { Text("第 ${d + 1} 天 · ${Trip40Rules.title(p, d)}") },
        text = {
            Column {
                Trip40TextButton({
                    dayMenu.value = false
                    // Split only opens a preview; when splitting leaves the plan unchanged, the
                    // preview stays null and nothing is shown.
                    splitPreview.value = Trip40Adjust.split(p, d).takeIf { it != p }
                }, enabled = p.days[d].planned.size >= 2, content = Labels.dayMenuSplitLabel)
                // Merging is disabled on the last day, which has no next day.
                Trip40TextButton({ onChange(Trip40Rules.mergeNext(p, d), "已和后一天合并") }, enabled = d < p.days.lastIndex, content = Labels.mergeNextDayLabel)
                Trip40TextButton({ onChange(Trip40Rules.extra(p, d), "已在这里多待一天") }, enabled = Trip40Rules.canAddDay(p), content = Labels.stayExtraDayLabel)
                Trip40TextButton({ dayMenu.value = false; onNote() }, content = Labels.dayMenuNoteLabel)
                Trip40TextButton({ dayMenu.value = false; onTitle() }, content = Labels.editTitleLabel)
                Trip40TextButton({ dayMenu.value = false; mode.value = "edit" }, content = Labels.dayMenuReorderLabel)
                // Deleting is allowed only with more than one day, which keeps the clamp on d
                // valid.
                Trip40TextButton({ onChange(Trip40Rules.deleteDay(p, d), "已删掉这一天") }, enabled = p.days.size > 1) { Text("删掉这一天") }
            }
        },
        confirmButton = { Trip40TextButton({ dayMenu.value = false }, content = Labels.dayMenuBackLabel) },
    )
}

@Composable
private fun stopMenuDialog(
    stop: Trip40Stop,
    p: Trip40Plan,
    d: Int,
    stopMenu: MutableState<Trip40Stop?>,
    mode: MutableState<String>,
    onMove: () -> Unit,
    onStay: () -> Unit,
    onRead: () -> Unit,
    onChange: (Trip40Plan, String) -> Unit,
) {
    // Every action closes the menu first, so the next dialog or change does not stack on it.
    val close = { stopMenu.value = null }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(stop.name) },
        text = {
            Column {
                Trip40TextButton({ close(); onMove() }, content = Labels.moveToOtherDayLabel)
                Trip40TextButton({ close(); mode.value = "edit" }, content = Labels.stopMenuReorderLabel)
                // Changing the stay is offered only for hotels, and it opens the search in
                // replacement mode.
                if (stop.hotel) Trip40TextButton({ close(); onStay() }, content = Labels.changeStayLabel)
                if (stop.official) Trip40TextButton({ close(); onRead() }, content = Labels.readOfficialIntroLabel)
                // Only a planned stop can be moved to the backups.
                if (stop.status == "planned") Trip40TextButton({ close(); onChange(Trip40Rules.status(p, d, stop.id, false), "已把它放进备选") }, content = Labels.moveToBackupLabel)
                Trip40TextButton({ close(); onChange(Trip40Rules.remove(p, d, stop.id), "已从行程里删掉「${stop.name}」") }, content = Labels.removeFromTripLabel)
            }
        },
        confirmButton = { Trip40TextButton(close, content = Labels.stopMenuBackLabel) },
    )
}

/** Edits a day's title, or its note with the departure time (HH:mm, empty clears it). */
@Composable
private fun DayTextDialog(day: Trip40Day, field: String, onDismiss: () -> Unit, onApply: (Trip40Day) -> Unit) {
    // The dialog leaves composition when closed, so these fields start fresh from the day each
    // time it opens.
    var first by remember { mutableStateOf(if (field == "title") day.title else day.note.orEmpty()) }
    var time by remember { mutableStateOf(day.startTime.orEmpty()) }
    // A time is valid when blank or from 00:00 to 23:59; "24:00" and "9:30" both fail, the latter
    // because the hour needs two digits.
    val timeValid = time.isBlank() || time.matches(Regex("([01][0-9]|2[0-3]):[0-5][0-9]"))
    AlertDialog(
        onDismissRequest = onDismiss,
        title = if (field == "title") Labels.titleDialogTitle else Labels.noteDialogTitle,
        text = {
            Column {
                // Input is truncated to 60 characters for a title and 500 for a note.
                OutlinedTextField(first, { first = it.take(if (field == "title") 60 else 500) }, label = if (field == "title") null else Labels.dayNoteFieldLabel, modifier = Modifier.testTag("trip40_day_text"))
                // Capped at five characters, the length of HH:mm.
                if (field != "title") OutlinedTextField(time, { time = it.take(5) }, label = Labels.departureTimeFieldLabel, isError = !timeValid, singleLine = true)
            }
        },
        confirmButton = {
            Trip40TextButton({
                // A title is trimmed; a blank note or time is stored as null, which clears it.
                onApply(if (field == "title") day.copy(title = first.trim()) else day.copy(note = first.takeIf(String::isNotBlank), startTime = time.takeIf(String::isNotBlank)))
            }, enabled = timeValid, content = if (field == "title") Labels.titleConfirmLabel else Labels.noteConfirmLabel)
        },
        dismissButton = { Trip40TextButton(onDismiss, content = if (field == "title") Labels.titleDialogBackLabel else Labels.noteDialogBackLabel) },
    )
}

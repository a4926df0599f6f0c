/*
 * Two Compose screens for trip plans stored in the account: one edits an existing plan through a
 * live session, the other creates a new plan. The editor host reads the stored token once and
 * opens a session, building the catalog, road comparison and season reader once per session. It
 * then loads the plan and shows a loading bar or an error until a plan arrives. The create screen
 * keeps its progress in many MutableState values and hands them to load, send and recovery
 * helpers. A string mode picks between the choices list, the official route list and the preview.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.hasUsableInternetNetwork
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import com.talvedor.lushu.android.features.tripplans.v4.Trip40CloudLabels as Labels

/**
 * Opens a saved plan in the editor through a live edit session, with the backend's catalog, road
 * comparison and recommended seasons. The session is closed when the screen leaves.
 */
@Composable
fun Trip40CloudEditorHost(
    planId: String,
    onBack: () -> Unit,
    onOpenTripPlan: () -> Unit = {},
    onOpenRoute: (String) -> Unit = {},
    onOpenMembership: () -> Unit = {},
) = Trip40Theme {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember has no key here, so the token is read once while the host stays composed; a later
    // sign-in is not seen until the host is composed again.
    val token = remember { TokenStore.shared(context).readToken().orEmpty() }
    // Opening fails when the signed-in account can no longer be bound, e.g. after signing out.
    val opened = remember(planId, token) { runCatching { openLiveSession(context, planId, token, scope) } }
    // server is null only when opening threw; trip40Message shows a Trip40Fault text as is and
    // anything else as a generic message, and no reload action is offered.
    val server = opened.getOrNull()
    if (server == null) {
        CloudMessage(opened.exceptionOrNull()?.trip40Message().orEmpty(), onBack, null)
        return@Trip40Theme
    }
    val api = server.api
    // Keyed on server, so a new session gets a fresh catalog instead of one bound to the old api.
    val catalog = remember(server) { Trip40ServerCatalog(api, planId, Trip40AndroidAddressLookup(context)::lookup) }
    val comparison = remember(server) {
        // Both lambdas read server.state at call time: comparison is allowed only while the
        // session is idle and routing is enabled, and the plan supplier throws
        // IllegalStateException if no plan is loaded yet.
        Trip40OrderComparison(scope, Trip40ServerOrderComparison(api, { server.state.value.run { !busy && routingEnabled } }, { checkNotNull(server.state.value.plan) }))
    }
    val seasonReader = remember(server) { Trip40SeasonReader(scope, api::season) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Tied to the session object, so its dispose runs when the session changes or the host leaves
    // composition.
    DisposableEffect(server) { Trip40CloudEditorDisposable(server) }
    // The season reader is closed on leaving, so its work in the screen scope does not outlive the
    // screen.
    DisposableEffect(seasonReader) { onDispose { seasonReader.close() } }
    DisposableEffect(lifecycleOwner, server) {
        // Back in front, routes that failed for want of network get another try.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) server.routing.networkRecovered() }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The disposable gets both the owner and the observer so the observer can be taken off the
        // same lifecycle it was added to.
        Trip40LifecycleDisposable(lifecycleOwner, observer)
    }
    // Keyed on server, so the load runs once per session and not on every recomposition.
    LaunchedEffect(server) { server.load() }
    val sync by server.state.collectAsState()
    val seasons by seasonReader.state.collectAsState()
    // Keyed on the plan value, so each changed plan goes to the season reader and a pending update
    // for an older plan is cancelled.
    LaunchedEffect(sync.plan) { sync.plan?.let(seasonReader::update) }
    val plan = sync.plan
    if (plan == null) {
        // With no plan, the loading bar shows while busy or while there is no error yet, which
        // covers the moment before load starts; only an idle session with an error gets the
        // message and a reload of the latest plan.
        if (sync.busy || sync.error == null) CloudLoading(onBack) else CloudMessage(sync.error.orEmpty(), onBack, onReload = { server.reloadLatest() })
        return@Trip40Theme
    }
    Trip40Editor(
        plan = plan,
        onBack = onBack,
        catalog = catalog,
        onUnlock = onOpenRoute,
        onEditIndependently = onOpenMembership,
        server = server,
        onChecklist = onOpenTripPlan,
        comparison = comparison,
        seasons = seasons.values,
        onRetrySeasons = if (seasons.failed.isEmpty()) null else seasonReader::retry,
    )
}

/**
 * trip40Id throws IllegalArgumentException for an id that is not 1 to 19 digits without a leading
 * zero, and the runCatching at the call site turns that into a message screen.
 */
private fun openLiveSession(context: Context, planId: String, token: String, scope: CoroutineScope): Trip40LiveSession =
    Trip40LiveSession(
        Trip40Api(Trip40RemoteWire(context, token)),
        trip40Id(planId),
        Trip40PendingPreferences(context, token),
        scope,
        Trip40DraftStore.forAccount(context, token),
        online = { context.hasUsableInternetNetwork() },
    )

/**
 * Creates a plan in the account: blank, or from an official route after its preview has been
 * adjusted. Every create goes through the request journal, so an interrupted or refused create is
 * offered again here before anything new can start.
 */
@Composable
internal fun Trip40CloudNewScreen(
    onBack: () -> Unit,
    initialRouteId: String?,
    onUnlock: (String) -> Unit,
    onEditIndependently: () -> Unit,
    onLogin: ((String) -> Unit)?,
    startBlank: Boolean = false,
    onOpenCreatedTrip: (String) -> Unit = {},
) = Trip40Theme {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val token = remember { TokenStore.shared(context).readToken().orEmpty() }
    // A failure while building the api, journal store or draft store is caught here and shown in
    // place of the screen.
    val opened = remember(token) {
        runCatching {
            val api = Trip40Api(Trip40RemoteWire(context, token))
            val store = Trip40PendingPreferences(context, token)
            Triple(api, store, Trip40DraftStore.forAccount(context, token))
        }
    }
    val parts = opened.getOrNull()
    if (parts == null) {
        val message = opened.exceptionOrNull()?.trip40Message().orEmpty()
        // The login action, when allowed, gets the same message that is on screen.
        CloudMessage(message, onBack, null, onLogin?.let { login -> { login(message) } })
        return@Trip40Theme
    }
    val (api, store, storage) = parts
    // Keyed on parts, so recovery always uses the same api and journal store as the rest of the
    // screen.
    val recovery = remember(parts) { Trip40CreateRecovery(api, store) }
    // While true, create calls are ignored and most buttons are disabled, so at most one create or
    // load runs at a time.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Holds a journaled create whose outcome is not yet confirmed; while set, the screen offers
    // only a retry of that same request or leaving.
    val pending = remember { mutableStateOf<Trip40Request?>(null) }
    val createConflict = remember { mutableStateOf<Trip40Request?>(null) }
    val createBlocked = remember { mutableStateOf<Trip40Request?>(null) }
    val lastCreated = remember { mutableStateOf<String?>(null) }
    val localDraft = remember { mutableStateOf<Trip40Plan?>(null) }
    val cap = remember { mutableStateOf<Trip40Capabilities?>(null) }
    val quota = remember { mutableStateOf<Int?>(null) }
    val createStorageLocked = remember { mutableStateOf(false) }
    val created = remember { mutableStateOf<String?>(null) }
    val previewStale = remember { mutableStateOf(false) }
    // Mode is one of "choices", "routes" or "preview"; a route id given on entry starts in
    // preview.
    val mode = remember { mutableStateOf(if (initialRouteId == null) "choices" else "preview") }
    val routeRows = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val routeCursor = remember { mutableStateOf<String?>(null) }
    val moreRoutes = remember { mutableStateOf(false) }
    // Each route query bumps this counter and passes the new number together with the counter
    // itself, so loadRouteSources can compare them.
    val queryGeneration = remember { mutableIntStateOf(0) }
    var previewRouteId by remember { mutableStateOf(initialRouteId) }
    var preview by remember { mutableStateOf<Trip40OfficialPreview?>(null) }
    var lockedRoute by remember { mutableStateOf<JsonObject?>(null) }
    var viewingDraft by remember { mutableStateOf(false) }
    var confirmRetry by remember { mutableStateOf(false) }
    var confirmDiscard by remember { mutableStateOf(false) }

    // Reload runs the same load as the first LaunchedEffect, refreshing journal state, draft,
    // capabilities and quota.
    fun reload() = scope.launch {
        startCreationLoad(recovery, store, storage, context, api, busy, error, pending, createConflict, createBlocked, lastCreated, localDraft, cap, quota, createStorageLocked)
    }
    // The request lambda runs inside the coroutine, so the request is built only once busy is set
    // and the send has started.
    fun create(request: () -> Trip40Request) {
        if (!busy.value) sendCreate(scope, recovery, busy, error, created, pending, previewStale, createStorageLocked, createConflict, createBlocked) {
            recovery.execute(request())
        }
    }
    fun loadRoutes(after: String) {
        val generation = ++queryGeneration.intValue
        // The empty string is the query and after is the cursor; "0" is passed when a list starts
        // over.
        scope.launch { loadRouteSources(api, "", after, generation, busy, queryGeneration, mode, routeRows, routeCursor, moreRoutes, error) }
    }
    fun readPreview(routeId: String) {
        // The old preview and stale flag are cleared first so the adjust screen cannot show a
        // stale preview while the new one loads.
        previewRouteId = routeId
        preview = null
        previewStale.value = false
        busy.value = true
        error.value = null
        scope.launch {
            try {
                preview = api.previewRoute(routeId)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                error.value = cause.trip40Message()
            } finally {
                busy.value = false
            }
        }
    }

    // Any outstanding create in the journal forces the choices view, so a new preview or blank
    // create cannot start until it is dealt with.
    LaunchedEffect(recovery) {
        startCreationLoad(recovery, store, storage, context, api, busy, error, pending, createConflict, createBlocked, lastCreated, localDraft, cap, quota, createStorageLocked)
        val outstanding = pending.value != null || createConflict.value != null || createBlocked.value != null || createStorageLocked.value
        if (outstanding) mode.value = "choices"
        else if (initialRouteId != null) readPreview(initialRouteId)
        // A blank plan asked for on entry is created once the quota is known.
        else if (startBlank && quota.value != null) create { api.create(blankName(), null) }
    }
    // Opens the new plan as soon as a create succeeds; the button at 355 repeats this in case the
    // screen stays.
    LaunchedEffect(created.value) { created.value?.let(onOpenCreatedTrip) }

    val draft = localDraft.value
    val shownPreview = preview
    // A local draft opened for viewing replaces the whole screen; its back action only leaves the
    // draft view.
    if (viewingDraft && draft != null) {
        Trip40Editor(draft, { viewingDraft = false }, Trip40ServerCatalog(api), storage, "本机草稿，尚未保存到账号")
        return@Trip40Theme
    }
    // The adjust screen needs a fresh preview and no pending or conflicting create; otherwise
    // preview mode falls through to the list, where only error and reload rows show.
    if (mode.value == "preview" && shownPreview != null && !previewStale.value && pending.value == null && createConflict.value == null) {
        // Back from the preview returns to the route list when the user picked the route there,
        // and to choices when the route came in on entry.
        Trip40AdjustScreen(shownPreview.plan, { preview = null; mode.value = "routes".takeIf { initialRouteId == null } ?: "choices" }, isPlanEmpty = true, enabled = !busy.value) { target ->
            create { shownPreview.create(target.copy(name = target.name.ifBlank { shownPreview.plan.name })) }
        }
        // Errors get a dialog here because the adjust screen has no error row of its own.
        error.value?.let { message -> AlertDialog({ error.value = null }, { Trip40TextButton({ error.value = null }, content = Labels.dialogBackLabel) }, text = { Text(message) }) }
        return@Trip40Theme
    }

    Scaffold(
        containerColor = TripPaper,
        topBar = {
            Row(Modifier.statusBarsPadding(), verticalAlignment = Alignment.CenterVertically) {
                if (mode.value == "choices") Trip40TextButton(onBack, content = Labels.backLabel)
                else Trip40TextButton({ mode.value = "choices" }, content = Labels.backToNewLabel)
                Column(Modifier.padding(12.dp)) { if (mode.value == "routes") Labels.pickOfficialRouteTitle() else Text("新建行程", fontSize = 19.sp) }
            }
        },
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding).testTag("trip40_cloud_new"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (busy.value) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            error.value?.let { message ->
                item {
                    Text(message)
                    Row {
                        Trip40TextButton({ reload() }, enabled = !busy.value, content = Labels.reloadLabel)
                        // Reloading the preview is offered only for a known route while in preview
                        // mode or after the preview went stale.
                        if (previewStale.value || mode.value == "preview") previewRouteId?.let { id ->
                            Trip40TextButton({ mode.value = "preview"; readPreview(id) }, enabled = !busy.value, content = Labels.reloadPreviewLabel)
                        }
                        // The login button appears only when the message text equals the
                        // LOGIN_REQUIRED fault text.
                        if (onLogin != null && (message == Trip40Fault("LOGIN_REQUIRED").message)) Trip40TextButton({ onLogin(message) }) { Text("去登录") }
                    }
                }
            }
            created.value?.let { id -> item { Trip40TextButton({ onOpenCreatedTrip(id) }, content = Labels.continueCreatedPlanLabel) } }
            when {
                // Branch order sets priority: a blocked or locked journal hides everything else,
                // then a request-id conflict, then a pending outcome, and only then the mode's
                // content.
                createBlocked.value != null || createStorageLocked.value -> item {
                    // When storage is locked, its message takes precedence over an unrecorded
                    // outcome.
                    Text(Trip40Fault(if (createStorageLocked.value) "COMMAND_STORAGE_LOCKED" else "COMMAND_OUTCOME_UNRECORDED").message.orEmpty())
                    Trip40TextButton(onBack, content = Labels.backKeepingAllLabel)
                }
                createConflict.value != null -> item {
                    Text(Trip40Fault("REQUEST_ID_REVIEW_REQUIRED").message.orEmpty())
                    Trip40TextButton({ confirmRetry = true }, enabled = !busy.value, content = Labels.recreateAfterReviewLabel)
                    Trip40TextButton({ confirmDiscard = true }, enabled = !busy.value, content = Labels.discardCreationLabel)
                    Trip40TextButton(onBack, content = Labels.backKeepingUncreatedLabel)
                }
                pending.value != null -> item {
                    Text("上次创建的结果待确认，原请求已保留")
                    Trip40TextButton({
                        pending.value?.let { original ->
                            sendCreate(scope, recovery, busy, error, created, pending, previewStale, createStorageLocked, createConflict, createBlocked) {
                                // retry = true resends the original journaled request under its
                                // own id instead of building a new one.
                                recovery.execute(original, retry = true)
                            }
                        }
                    }, enabled = !busy.value, content = Labels.retryOriginalCreateLabel)
                    Trip40TextButton(onBack, content = Labels.backKeepingUncreatedLabel)
                }
                mode.value == "preview" -> Unit
                mode.value == "routes" -> {
                    // LazyColumn needs distinct keys, so each row's route id, or its source route
                    // id when that is missing, must be unique in the list.
                    items(routeRows.value, key = { it.text("routeId") ?: it.text("sourceRouteId").orEmpty() }) { row ->
                        val routeId = row.text("routeId") ?: row.text("sourceRouteId").orEmpty()
                        OutlinedButton(
                            onClick = { if (row.flag("hasFullAccess")) { mode.value = "preview"; readPreview(routeId) } else lockedRoute = row },
                            enabled = !busy.value,
                            modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp).testTag("trip40_cloud_route_$routeId"),
                        ) { Text(row.text("sourceRouteTitle").orEmpty() + if (row.flag("hasFullAccess")) "" else " · 还没解锁") }
                    }
                    // The next page starts at the last cursor, or at "0" when none was returned.
                    if (moreRoutes.value) item { Trip40TextButton({ loadRoutes(routeCursor.value ?: "0") }, enabled = !busy.value, content = Labels.moreRoutesLabel) }
                    if (error.value != null) item { Trip40TextButton({ loadRoutes("0") }, enabled = !busy.value, content = Labels.reloadRoutesLabel) }
                }
                else -> {
                    lastCreated.value?.let { id -> item { Trip40TextButton({ onOpenCreatedTrip(id) }, content = Labels.openLastCreatedLabel) } }
                    if (draft != null) item { Trip40TextButton({ viewingDraft = true }, content = Labels.viewLocalDraftLabel) }
                    item {
                        Trip40Primary("从官方线路改 · 多数人选这个", { mode.value = "routes"; loadRoutes("0") }, Modifier.fillMaxWidth().testTag("trip40_new_official"), enabled = !busy.value)
                        Text("用官方线路打底，再改成你的安排", fontSize = 13.sp)
                    }
                    item {
                        OutlinedButton(
                            onClick = { create { api.create(blankName(), null) } },
                            enabled = !busy.value && quota.value != null,
                            modifier = Modifier.fillMaxWidth().heightIn(54.dp).testTag("trip40_new_blank"),
                        ) { Text("空白行程") }
                        val quotaValue = quota.value
                        Text(if (quotaValue == null) "正在读取自己拼行程的可建天数" else "自己拼的行程最多 $quotaValue 天；想安排更长行程，可以从官方线路改", fontSize = 13.sp)
                        if (quotaValue != null) Trip40TextButton(onEditIndependently) { Text("开通更多天数") }
                    }
                }
            }
        }
    }

    // The unlock dialog passes the same id used by the list, routeId with sourceRouteId as
    // fallback.
    lockedRoute?.let { row ->
        val routeId = row.text("routeId") ?: row.text("sourceRouteId").orEmpty()
        AlertDialog(
            onDismissRequest = { lockedRoute = null },
            confirmButton = { Trip40Primary("解锁后可加", { lockedRoute = null; onUnlock(routeId) }) },
            dismissButton = { Trip40TextButton({ lockedRoute = null }, content = Labels.dialogBackLabel) },
            title = { Text(row.text("sourceRouteTitle").orEmpty()) },
            text = { Text("解锁后即可从这条线路开始改") },
        )
    }
    if (confirmRetry) AlertDialog(
        onDismissRequest = { confirmRetry = false },
        title = Labels.recreateTitle,
        text = Labels.recreateText,
        confirmButton = {
            Trip40TextButton({
                confirmRetry = false
                // busy is set before the coroutine starts, so the buttons disable at once and a
                // second tap cannot start another create.
                busy.value = true
                scope.launch { createAfterReview(recovery, created, createConflict, pending, previewStale, createStorageLocked, createBlocked, error, busy) }
            }, content = Labels.confirmRecreateLabel)
        },
        dismissButton = { Trip40TextButton({ confirmRetry = false }, content = Labels.keepReviewingLabel) },
    )
    if (confirmDiscard) AlertDialog(
        onDismissRequest = { confirmDiscard = false },
        title = Labels.discardCreationTitle,
        text = Labels.discardCreationText,
        confirmButton = {
            Trip40TextButton({
                confirmDiscard = false
                // discardAfterReview runs on the click path, not in a coroutine; only after it
                // returns are the conflict cleared and choices shown.
                try {
                    recovery.discardAfterReview()
                    createConflict.value = null
                    mode.value = "choices"
                } catch (cause: Exception) {
                    // A failed discard goes through the same recovery as a failed create, so
                    // journal state is re-read instead of guessed.
                    recoverAfterFailure(recovery, previewStale, createStorageLocked, pending, createConflict, createBlocked, error, cause)
                }
            }, content = Labels.confirmDiscardLabel)
        },
        dismissButton = { Trip40TextButton({ confirmDiscard = false }, content = Labels.keepCreationLabel) },
    )
}

/**
 * Names the plan with the device's current local month and day, without zero padding.
 */
private fun blankName(): String = java.time.LocalDate.now().let { "我的行程 · ${it.monthValue}月${it.dayOfMonth}日" }

/** Runs one create through the journal; a retry sends the journaled request under its own id. */
private fun sendCreate(
    scope: CoroutineScope,
    recovery: Trip40CreateRecovery,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    created: MutableState<String?>,
    pending: MutableState<Trip40Request?>,
    previewStale: MutableState<Boolean>,
    createStorageLocked: MutableState<Boolean>,
    createConflict: MutableState<Trip40Request?>,
    createBlocked: MutableState<Trip40Request?>,
    execute: suspend () -> String,
) {
    // busy and error change before the coroutine starts, so the UI shows progress and drops the
    // old error in the same frame.
    busy.value = true
    error.value = null
    scope.launch {
        try {
            created.value = execute()
            // pending is cleared only after a create returns an id; on failure recoverAfterFailure
            // gets every outcome state to set again.
            pending.value = null
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            recoverAfterFailure(recovery, previewStale, createStorageLocked, pending, createConflict, createBlocked, error, cause)
        } finally {
            // finally clears busy after success or failure, and also after cancellation.
            busy.value = false
        }
    }
}

@Composable
private fun CloudLoading(onBack: () -> Unit) = Column(Modifier.fillMaxSize().statusBarsPadding().padding(16.dp)) {
    Trip40TextButton(onBack, content = Labels.backLabel)
    LinearProgressIndicator(Modifier.fillMaxWidth().testTag("trip40_loading"))
}

@Composable
private fun CloudMessage(message: String, onBack: () -> Unit, onReload: (() -> Unit)?, onLogin: (() -> Unit)? = null) =
    Column(Modifier.fillMaxSize().statusBarsPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // A blank message, such as one from a failed open with no text, is replaced by the
        // SERVICE_UNAVAILABLE fault text.
        Text(message.ifBlank { Trip40Fault("SERVICE_UNAVAILABLE").message.orEmpty() }, Modifier.testTag("trip40_cloud_message"))
        Row {
            Trip40TextButton(onBack, content = Labels.backLabel)
            onReload?.let { Trip40TextButton(it, content = Labels.reloadLabel) }
            onLogin?.let { Trip40TextButton(it) { Text("去登录") } }
        }
    }

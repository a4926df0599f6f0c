/*
 * Runs the "new trip" flow: a start screen offers a saved local draft, an official route to adapt,
 * or a blank plan, and a second mode shows a searchable list of official routes. Trip40NewScreen
 * picks between a cloud screen and a catalog-backed body. The body keeps its state in remembered
 * MutableStates and shows the editor, the adjust screen or the list, depending on which plan state
 * is set. Effects load the quota and draft once and reload routes on mode, search or retry
 * changes, while unlockRoute turns one fetched route into either a locked-route dialog or a tidied
 * plan.
 */
package com.talvedor.lushu.android.features.tripplans.v4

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
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.LocalDate
import java.util.UUID

@Composable
fun Trip40NewScreen(
    onBack: () -> Unit,
    initialRouteId: String? = null,
    startBlank: Boolean = false,
    catalog: Trip40Catalog? = null,
    onUnlock: (String) -> Unit = {},
    onEditIndependently: () -> Unit = {},
    draftStorage: Trip40DraftStorage? = null,
    onLogin: ((String) -> Unit)? = null,
    onOpenPay: (Trip40Plan) -> Unit = {},
    onOpenCreatedTrip: (String) -> Unit = {},
) {
    // A null catalog sends the user to Trip40CloudNewScreen. Any other catalog renders the local
    // body inside Trip40Theme, and only that path receives draftStorage and onOpenPay.
    if (catalog == null) Trip40CloudNewScreen(onBack, initialRouteId, onUnlock, onEditIndependently, onLogin, startBlank = startBlank, onOpenCreatedTrip = onOpenCreatedTrip) else Trip40Theme { Trip40NewScreenBody(onBack, initialRouteId, startBlank, catalog, onUnlock, onEditIndependently, draftStorage, onOpenPay) }
}

@Composable
private fun Trip40NewScreenBody(
    onBack: () -> Unit,
    initialRouteId: String? = null,
    startBlank: Boolean = false,
    catalog: Trip40Catalog? = null,
    onUnlock: (String) -> Unit = {},
    onEditIndependently: () -> Unit = {},
    draftStorage: Trip40DraftStorage? = null,
    onOpenPay: (Trip40Plan) -> Unit = {},
) {
    val context = LocalContext.current
    // Keyed on catalog, so the source is rebuilt only when a different catalog arrives. A remote
    // catalog is built from the context only when catalog is null.
    val source = remember(catalog) { catalog ?: Trip40RemoteCatalog(context) }
    val scope = rememberCoroutineScope()

    // Mode is one of two strings, "choices" for the start screen and "routes" for route search. A
    // requested route id starts directly in route mode.
    val mode = remember { mutableStateOf(if (initialRouteId == null) "choices" else "routes") }
    val quota = remember { mutableStateOf<Int?>(null) }
    val savedDraft = remember { mutableStateOf<Trip40Plan?>(null) }
    val routes = remember { mutableStateOf<List<Trip40OfficialRoute>>(emptyList()) }
    val search = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }
    val pendingLocked = remember { mutableStateOf<Trip40OfficialRoute?>(null) }
    val preview = remember { mutableStateOf<Trip40Plan?>(null) }
    val adjusting = remember { mutableStateOf<Trip40Plan?>(null) }
    val adjustmentReason = remember { mutableStateOf<String?>(null) }
    // Acts only as a key for the route-loading effect. Incrementing it re-runs the load with
    // unchanged mode and search.
    val reload = remember { mutableStateOf(0) }

    LaunchedEffect(Unit) {
        // A failed quota read leaves the quota null rather than showing a notice. The blank-plan
        // button and the quota hint text both handle the null.
        quota.value = runCatching { source.blankQuota() }.getOrNull()
        if (initialRouteId != null) {
            // The body passes its adjusting state as unlockRoute's preview argument. An unlocked
            // route therefore opens the adjust screen first, and its apply step then sets preview.
            // The draft is never loaded on this path.
            unlockRoute(scope, busy, source, pendingLocked, adjustmentReason, adjusting, notice, initialRouteId)
            return@LaunchedEffect
        }
        try {
            // The draft is read on the IO dispatcher so storage access stays off the main thread.
            val existing = withContext(Dispatchers.IO) { loadSavedDraft(draftStorage, catalog, context) }
            // The stored quota is replaced only when the draft has one. For example, a draft with
            // blankQuota 5 and a fetched quota of 3 gets 3, and with no fetched quota a 4-day
            // draft gets 4. A draft whose blankQuota is null keeps null.
            savedDraft.value = existing?.copy(blankQuota = existing.blankQuota?.let { quota.value ?: existing.days.size })
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so that leaving the screen is not reported as a storage
            // error.
            throw exception
        } catch (exception: Exception) {
            notice.value = "本机草稿暂时无法读取，请保留当前内容后重试"
            // Returning here also skips the startBlank plan below, even when the quota was read.
            return@LaunchedEffect
        }
        // A blank start is honored only once a quota is known. Otherwise the start screen shows,
        // and its blank button reports the missing quota.
        if (startBlank && quota.value != null) {
            val today = LocalDate.now()
            preview.value = Trip40Plan(
                days = listOf(Trip40Day()),
                name = "我的行程 · ${today.monthValue}月${today.dayOfMonth}日",
                blankQuota = quota.value,
                localId = "new:${UUID.randomUUID()}",
            )
        }
    }

    // Any change to mode, search text or the reload counter cancels the running load and starts a
    // new one.
    LaunchedEffect(mode.value, search.value, reload.value) {
        if (mode.value != "routes") return@LaunchedEffect
        busy.value = true
        try {
            // The pause debounces typing: each keystroke changes search.value, which cancels this
            // coroutine during the delay. Only the last query reaches source.routes.
            delay(250)
            routes.value = source.routes(search.value)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            notice.value = "官方线路暂时无法加载，请稍后重试"
        } finally {
            // Busy is cleared even on cancellation. The restarted effect sets it again right away.
            busy.value = false
        }
    }

    // The state is read into locals so the null checks below smart-cast.
    val visiblePreview = preview.value
    val visibleAdjusting = adjusting.value
    // Preview takes precedence over adjusting, and adjusting over the list. Setting preview
    // therefore replaces whatever else is on screen.
    when {
        visiblePreview != null -> Trip40Editor(
            plan = visiblePreview,
            onBack = onBack,
            catalog = source,
            draftStorage = draftStorage,
            notice = adjustmentReason.value,
            onOpenPay = onOpenPay,
            onUnlock = onUnlock,
            onEditIndependently = onEditIndependently,
        )
        // The tidied route plan is reviewed here. Backing out drops the plan and its moved-points
        // note, while applying passes the possibly changed plan to the editor.
        visibleAdjusting != null -> Trip40AdjustScreen(
            plan = visibleAdjusting,
            onBack = { adjusting.value = null; adjustmentReason.value = null },
            isPlanEmpty = true,
            onApply = {
                preview.value = it
                adjusting.value = null
            },
        )
        else -> Scaffold(
            topBar = {
                Row(modifier = Modifier.statusBarsPadding(), verticalAlignment = Alignment.Top) {
                    // Route search opened from the choices goes back to the choices instead of leaving.
                    Trip40TextButton(onClick = {
                        if (mode.value == "routes" && initialRouteId == null) mode.value = "choices" else onBack()
                    }) { Text("返回") }
                    Text("新建行程", Modifier.padding(12.dp), fontSize = 19.sp)
                }
            },
            containerColor = TripPaper,
        ) { padding ->
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The notice shows at the top of the list in either mode.
                notice.value?.let {
                    item {
                        Text(it)
                        // Retry repeats the route unlock when a route was requested. In route search
                        // it reloads the route list; otherwise it only re-reads the quota, and the
                        // draft is not reloaded.
                        Trip40TextButton(onClick = {
                            notice.value = null
                            if (initialRouteId != null) {
                                unlockRoute(scope, busy, source, pendingLocked, adjustmentReason, adjusting, notice, initialRouteId)
                            } else if (mode.value == "routes") {
                                reload.value += 1
                            } else {
                                scope.launch {
                                    try {
                                        quota.value = source.blankQuota()
                                    } catch (exception: CancellationException) {
                                        throw exception
                                    } catch (exception: Exception) {
                                        notice.value = "暂时无法读取可建天数，请重试"
                                    }
                                }
                            }
                        }) { Text("重试") }
                    }
                }
                // Busy is also set while unlockRoute fetches a route, so this loading line appears
                // during unlocks as well as list loads.
                if (busy.value) item { Text("官方线路加载中") }
                if (mode.value == "choices") {
                    // The resume button appears only when a draft was read, which never happens
                    // when a route id was requested.
                    savedDraft.value?.let { draft ->
                        item {
                            // Resuming opens the editor on the draft with the quota adjusted
                            // above.
                            OutlinedButton(
                                onClick = { preview.value = draft }, modifier = Modifier.fillMaxWidth().heightIn(54.dp).testTag("trip40_resume_draft"),
                            ) { Text("继续本机草稿 · ${draft.name}") }
                            Text("尚未保存到账号", fontSize = 13.sp)
                        }
                    }
                    item {
                        // Switching mode to "routes" triggers the route-loading effect.
                        Trip40Primary(
                            "从官方线路改 · 多数人选这个", { mode.value = "routes" }, Modifier.fillMaxWidth().testTag("trip40_new_official"),
                        )
                        Text("用官方线路打底，再改成你的安排", fontSize = 13.sp)
                    }
                    item {
                        // Each tap builds a new one-day plan. It gets a fresh "new:" local id and
                        // a name made from today's month and day, so two blank plans never share
                        // an id.
                        OutlinedButton(
                            onClick = {
                                val quotaValue = quota.value
                                if (quotaValue == null) {
                                    notice.value = "暂时无法读取可建天数，请重试"
                                } else {
                                    val today = LocalDate.now()
                                    preview.value = Trip40Plan(
                                        days = listOf(Trip40Day()),
                                        name = "我的行程 · ${today.monthValue}月${today.dayOfMonth}日",
                                        blankQuota = quotaValue,
                                        localId = "new:${UUID.randomUUID()}",
                                    )
                                }
                            }, modifier = Modifier.fillMaxWidth().heightIn(54.dp).testTag("trip40_new_blank"),
                        ) { Text("空白行程") }
                        // The hint shows the quota as the day limit for self-built trips and
                        // points to official routes for longer ones.
                        val quotaValue = quota.value
                        Text(
                            if (quotaValue == null) "正在读取自己拼行程的可建天数" else "自己拼的行程最多 $quotaValue 天；想安排更长行程，可以从官方线路改",
                            fontSize = 13.sp,
                        )
                    }
                } else {
                    item {
                        // Every edit changes search.value and restarts the debounced route load.
                        OutlinedTextField(
                            value = search.value,
                            onValueChange = { search.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("搜索线路") },
                            singleLine = true,
                        )
                    }
                    // Rendered in the order that source.routes returned them.
                    items(routes.value) { route ->
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                Text(route.title, fontWeight = FontWeight.SemiBold)
                                // Disabled while busy, so a second unlock or a load in progress
                                // cannot start another unlockRoute.
                                OutlinedButton(
                                    onClick = { unlockRoute(scope, busy, source, pendingLocked, adjustmentReason, adjusting, notice, route.id) },
                                    enabled = !busy.value,
                                    modifier = Modifier.fillMaxWidth(),
                                ) { Text(if (busy.value) "读取中" else "开始改") }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog is drawn after the `when`, so it can appear over whichever screen is showing.
    val locked = pendingLocked.value
    if (locked != null) {
        // Confirming clears the dialog and hands only the route id to onUnlock. This screen does
        // not retry the route after unlocking.
        AlertDialog(
            onDismissRequest = { pendingLocked.value = null },
            confirmButton = { Trip40Primary("解锁后可加", { pendingLocked.value = null; onUnlock(locked.id) }) },
            dismissButton = { Trip40TextButton(onClick = { pendingLocked.value = null }) { Text("取消") } },
            title = { Text(locked.title) },
            text = { Text("解锁后即可从这条线路开始改") },
        )
    }
}

/**
 * Fetches one route and routes the result into the given states. A locked route goes to
 * pendingLocked, and an unlocked one becomes a tidied plan in the state passed as preview.
 * Failures set notice, and busy is true for the whole fetch.
 */
internal fun unlockRoute(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    source: Trip40Catalog,
    pendingLocked: MutableState<Trip40OfficialRoute?>,
    adjustmentReason: MutableState<String?>,
    preview: MutableState<Trip40Plan?>,
    notice: MutableState<String?>,
    routeId: String,
) {
    // Busy is set before launching so buttons disable in the same frame as the tap.
    busy.value = true
    scope.launch {
        try {
            val route = source.route(routeId)
            if (!route.unlocked) {
                pendingLocked.value = route
            } else {
                // The plan takes the route's days and title and leaves blankQuota at its default.
                // A fresh local id marks it as unsaved.
                val plan = Trip40Plan(days = route.days, name = route.title, localId = "new:${UUID.randomUUID()}")
                val result = Trip40Rules.tidy(plan)
                // Counts every point moved out across all days. For example, {d2: [a, b], d4: [c],
                // d1: []} gives 3.
                val moved = result.moved.values.sumOf { it.size }
                // The note says the points went to alternates on the listed days and were kept,
                // not deleted. Day numbers are 1-based positions in the untidied plan. In the
                // example, d2 at index 1 and d4 at index 3 read "2、4", while a day id missing from
                // plan.days would show as 0.
                adjustmentReason.value = if (moved > 0) {
                    "已把 $moved 个点放进备选，集中在第 ${
                        result.moved.filterValues { it.isNotEmpty() }.keys.map { id ->
                            plan.days.indexOfFirst { it.id == id } + 1
                        }.joinToString("、")
                    } 天；点都保留着，没有删除。"
                } else {
                    null
                }
                // The tidied plan, not the raw route, is what the caller sees.
                preview.value = result.plan
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            notice.value = "官方行程暂时无法读取，请稍后重试"
        } finally {
            busy.value = false
        }
    }
}

/*
 * Lets the user browse official routes or search places, then add a single stop or a route's
 * official days to a trip plan. The public screen only wraps the body in the theme. The body keeps
 * all search state; two launched effects load nearby stays and either route pages or search
 * results from the catalog, and a generation counter stops stale loads from publishing. Picking a
 * stop opens the add card, which works out duplicate, lock, full-day and location checks to choose
 * its confirm button. Adding a whole route goes through the routeDays extension, which folds the
 * chosen official days into the plan.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.ranges.coerceIn
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Applies the theme and passes the plan, catalog and callbacks into the body.
@Composable
fun Trip40SearchScreen(
    plan: Trip40Plan,
    selectedIndex: Int?,
    onBack: () -> Unit,
    startTime: Long? = null,
    catalog: Trip40Catalog? = null,
    showHeader: Boolean = false,
    onDaysChanged: (List<Trip40Day>) -> Unit = {},
    onDaySelected: (Int) -> Unit = {},
    onQueryChanged: (String) -> Unit = {},
    onAdd: (dayIndex: Int, stop: Trip40Stop, isCustom: Boolean) -> Unit
) {
    Trip40Theme {
        // Arguments are passed by position, so startTime arrives as budget, showHeader as lodging,
        // onDaysChanged as onPlanDays, onDaySelected as onDayChange and onQueryChanged as
        // onQueryChange.
        Trip40SearchScreenBody(plan, selectedIndex, onBack, startTime, catalog, showHeader, onDaysChanged, onDaySelected, onQueryChanged, onAdd)
    }
}

@Composable
private fun Trip40SearchScreenBody(
    plan:Trip40Plan, initialDay:Int?, onBack:()->Unit, budget:Long?=null, catalog:Trip40Catalog?=null,
    lodging:Boolean=false, onPlanDays:(List<Trip40Day>)->Unit={}, onDayChange:(Int)->Unit={}, onQueryChange:(String)->Unit={}, onAddStop:(Int,Trip40Stop,Boolean)->Unit
){
    val context=LocalContext.current
    // A catalog passed in wins; otherwise a Trip40RemoteCatalog is built from the context and
    // budget, and it is rebuilt only when budget or catalog changes.
    val activeCatalog=remember(budget,catalog){catalog ?: Trip40RemoteCatalog(context,budget)}
    val scope=rememberCoroutineScope()
    var query by remember{mutableStateOf("")}
    var page by remember{mutableIntStateOf(0)}
    // Snapshot counter read by the query effect; it is raised only in the text field's change
    // handler.
    var generation by remember{mutableIntStateOf(0)}
    var busy by remember{mutableStateOf(false)}
    var hasMore by remember{mutableStateOf(false)}
    var routes by remember{mutableStateOf(listOf<Trip40OfficialRoute>())}
    var route by remember{mutableStateOf<Trip40OfficialRoute?>(null)}
    var results by remember{mutableStateOf(Trip40SearchResults())}
    var error by remember{mutableStateOf<String?>(null)}
    var selectedIds by remember{mutableStateOf<Set<String>>(emptySet())}
    var selectedStop by remember{mutableStateOf<Trip40Stop?>(null)}
    var selectedDay by remember{mutableStateOf(initialDay)}
    var showDayPicker by remember{mutableStateOf(false)}
    var stays by remember{mutableStateOf<List<Trip40Stop>>(emptyList())}
    var alertRoute by remember{mutableStateOf<Trip40OfficialRoute?>(null)}
    // Runs only in lodging mode and reruns whenever the chosen day changes; with no chosen day the
    // stays for day 0 are loaded.
    LaunchedEffect(lodging,selectedDay){
        if(!lodging)return@LaunchedEffect
        // Cancellation is rethrown so a restarted effect ends quietly; any other failure only sets
        // a message, and the previous stays stay in place.
        try{stays=activeCatalog.stays(plan,selectedDay ?: 0)}catch(e:kotlinx.coroutines.CancellationException){throw e}catch(_:Exception){error="附近住宿暂时无法加载，可以搜酒店名"}
    }
    // Restarts on every query or page change, and Compose cancels the previous run when it does.
    LaunchedEffect(query,page){
        // Only the newest query may publish its results or clear the busy flag.
        val current=generation
        busy=true
        error=null
        // Old search hits are cleared before every load, so they never show under a new query
        // while it runs.
        results=Trip40SearchResults()
        try{
            if(query.isBlank()){
                // Later pages continue after the last listed route and are appended.
                val next=if(page==0)activeCatalog.routes("") else activeCatalog.routesAfter("",routes.last().id)
                // A page of exactly 50 offers another page; 37 ends paging. When pages are joined,
                // distinctBy keeps the first copy of a repeated id.
                if(current==generation){routes=if(page==0)next else (routes+next).distinctBy{it.id};hasMore=next.size==50}
            }else{
                // Acts as a debounce: each keystroke restarts the effect and cancels this wait, so
                // a search is sent only after a 350 ms pause.
                delay(350)
                val next=activeCatalog.search(query)
                if(current==generation)results=next
            }
        }catch(e:kotlinx.coroutines.CancellationException){
            // Rethrown so a cancelled load neither shows an error nor runs the handler below.
            throw e
        }catch(_:Exception){
            if(current==generation)error="地点暂时无法加载，请稍后重试"
        }finally{
            // A stale run leaves busy alone, because the newer run has already set it and will
            // clear it.
            if(current==generation)busy=false
        }
    }
    // Candidates are stays, the chosen route's stops, the plan's stops and the search points, in
    // that order. The day is clamped, so day 9 in a 3-day plan becomes day 2.
    val nearby=remember(plan,selectedDay,route,results,stays){
        val from=(selectedDay ?: 0).coerceIn(plan.days.indices)
        val selectedStops=route?.days?.flatMap{it.stops}.orEmpty()
        val planStops=plan.days.flatMap{it.stops}
        Trip40Rules.nearbyHotels(plan,from,stays+selectedStops+planStops+results.points)
    }
    Scaffold(topBar={
        Column(Modifier.statusBarsPadding().padding(12.dp)){
            Row{Trip40TextButton(onBack,content={Text("‹")});Text(if(lodging)"今晚住哪"else"找地方",Modifier.padding(12.dp),fontSize=19.sp)}
            OutlinedTextField(query,{
                // Input is capped at 80 characters; pasting longer text keeps the first 80.
                val next=it.take(80)
                // Bump the generation only when the capped text really changes, so loads still
                // running for the old query can no longer publish. Any chosen route, selection
                // and later route page are dropped with it.
                if(next!=query){generation+=1;query=next;page=0;route=null;selectedIds=emptySet()}
            },label={Text(if(lodging)"搜酒店名"else"搜地名、线路或官方的某一天")},
            modifier=Modifier.fillMaxWidth().testTag("trip40_search_query"),singleLine=true)
            // Shows the 1-based day; with no day chosen the add card later falls back to the
            // nearest day.
            Row{Text(selectedDay?.let{"加到第 ${it+1} 天"} ?: "加到离它最近的那天",Modifier.weight(1f).padding(top=12.dp),fontSize=13.sp);Trip40TextButton({showDayPicker=true},content={Text("改")})}
        }
    },bottomBar={
        val r=route
        if(r!=null)Trip40Primary("加到行程",{scope.launch{
            busy=true
            try{
                val days=activeCatalog.routeDays(plan,r,selectedIds)
                // Null means the route read back as locked, so the unlock dialog opens. On success
                // only the chosen days are reset, and the route stays selected.
                if(days==null)alertRoute=r else{onPlanDays(days);selectedIds=emptySet()}
            }catch(e:kotlinx.coroutines.CancellationException){throw e}catch(_:Exception){error="重新调整失败，请稍后重试"}finally{busy=false}
        }},Modifier.padding(16.dp).fillMaxWidth())
    },containerColor=TripPaper){p->
        LazyColumn(Modifier.fillMaxSize().padding(p).imePadding().testTag("trip40_search_results"),contentPadding=PaddingValues(16.dp),verticalArrangement=Arrangement.spacedBy(8.dp)){
            // Any load or add error is shown as the first list item in both modes.
            error?.let{e->item{Text(e)}}
            if(query.isBlank()){
                if(lodging&&nearby.isNotEmpty()){
                    item{Trip40Header("附近住宿")}
                    // At most 8 nearby hotels; tapping one opens the add card for it.
                    items(nearby.take(8),key={it.id}){Trip40OfficialItem(it,false,{selectedStop=it}){}}
                }
                item{Trip40Header("先从一条路线开始")}
                // Skeletons show only while the first page loads; later pages load under the
                // existing list.
                if(busy&&routes.isEmpty())items(4){Trip40Skeleton(Modifier.fillMaxWidth().height(82.dp))}
                // Shown only once loading has finished with no routes.
                if(routes.isEmpty()&&!busy)item{Text("暂时没读到可选的官方线路。检查一下网络，或搜一个地名。")}
                items(routes,key={it.id}){r->
                    Row(Modifier.testTag("trip40_route_${r.id}").fillMaxWidth().padding(2.dp),verticalAlignment=Alignment.CenterVertically){
                        // Tapping the row and the 看 button do the same thing: select the route and
                        // drop any chosen days.
                        Column(Modifier.weight(1f).clickable{route=r;selectedIds=emptySet()}.padding(12.dp)){Text(r.title,fontWeight=FontWeight.SemiBold);Text("${r.days.size} 天 · ${r.days.sumOf{it.stops.size}} 个官方点",color=TripMuted,fontSize=13.sp)}
                        Trip40Primary("看",{route=r;selectedIds=emptySet()},Modifier.padding(end=8.dp).testTag("trip40_route_view_${r.id}"))
                    }
                }
                // Raising the page reruns the effect with a blank query, which appends the next
                // page.
                if(hasMore)item{Trip40Ghost("再来一页"){page+=1}}
            }else{
                item{Text("搜 \"$query\"",fontWeight=FontWeight.SemiBold)}
                if(busy)items(3){Trip40Skeleton(Modifier.fillMaxWidth().height(82.dp))}
                // Each route is drawn as a stop with zeroed coordinates marked invalid; tapping it
                // selects the route instead of opening the add card.
                if(results.routes.isNotEmpty()){item{Trip40Header("走一整条路线")};items(results.routes,key={it.id}){r->Row(Modifier.testTag("trip40_search_route_${r.id}").fillMaxWidth(),verticalAlignment=Alignment.CenterVertically){Column(Modifier.weight(1f)){Trip40OfficialItem(Trip40Stop(r.id,r.title,0.0,0.0,official=true,description="从第一天开始 · ${r.days.size} 天",coordinateValid=false),false,{route=r;selectedIds=emptySet()}){}};Trip40Primary("看",{route=r;selectedIds=emptySet()},Modifier.padding(end=8.dp).testTag("trip40_search_route_view_${r.id}"))}}}
                if(results.routes.isNotEmpty()||results.points.isNotEmpty())item{Trip40Header("想加几个地点")}
                items(results.points,key={it.id}){s->Trip40OfficialItem(s,false,{selectedStop=s}){}}
                // The empty message waits until loading ends, so it does not flash during the
                // debounce.
                if(results.routes.isEmpty()&&results.points.isEmpty()&&!busy)item{Text("没找到 \"$query\"。换个说法，或者先看一条路线。")}
            }
        }
    }
    // A picked day also reruns the stays effect when in lodging mode.
    if(showDayPicker)Trip40DayPicker(plan,"加到哪一天",selectedDay,{showDayPicker=false}){selectedDay=it;showDayPicker=false}
    val currentStop=selectedStop
    // Lodging mode is passed as checkDuplicate. The Boolean sent on confirm is the add-at-end
    // choice, and the card closes after forwarding it.
    if(currentStop!=null)Trip40AddCard(plan,currentStop,selectedDay,{selectedStop=null},onDayChange,onQueryChange,lodging,onConfirm={day,added->onAddStop(day,currentStop,added);selectedStop=null})
    // The unlock button passes the route id to the query callback and closes the dialog.
    alertRoute?.let{r->AlertDialog(onDismissRequest={alertRoute=null},title={Text(r.title)},text={Text("这条路线需要先解锁")},confirmButton={Trip40Primary("解锁后可加",{onQueryChange(r.id);alertRoute=null},enabled=true)},dismissButton={Trip40TextButton({alertRoute=null},content={Text("关")})})}
}

/**
 * Shows one stop's add dialog. It derives duplicate, lock, identity and full-day states from the
 * plan, and lets the first matching rule pick the confirm button. The chosen day and the
 * add-at-end choice live here and are shared with the content and the day picker.
 */
@Composable
internal fun Trip40AddCard(
    plan: Trip40Plan,
    stop: Trip40Stop,
    rawDay: Int?,
    onDismiss: () -> Unit,
    onDayClick: (Int) -> Unit = {},
    onRoute: (String) -> Unit = {},
    checkDuplicate: Boolean = false,
    canAdd: Boolean = true,
    extraContent: (@Composable () -> Unit)? = null,
    onConfirm: (Int, Boolean) -> Unit
) {
    // Keyed on stop.id, so a day picked here survives recomposition and resets only for another
    // stop; with no rawDay the rule's nearest day is used.
    var selectedDay by remember(stop.id) { mutableIntStateOf(rawDay ?: Trip40Rules.nearestDay(plan, stop)) }
    // Clamped into the plan's days, so 5 in a 3-day plan becomes 2; every later index uses this
    // value.
    val dayIndex = selectedDay.coerceIn(plan.days.indices)
    val showPicker = remember { mutableStateOf(false) }
    // Holds the add-at-end choice; it starts from the stop's terminal rule and is reset when the
    // stop changes.
    val terminal = remember(stop.id) { mutableStateOf(Trip40Rules.terminal(stop)) }
    // Only official stops are checked for an existing day.
    val duplicateDay = if (stop.official) Trip40Rules.duplicateDay(plan, stop) else null
    // True only when duplicate checks are on and the stop is a backup hotel already listed on the
    // shown day; in that case the already-added button is skipped and the later branches decide.
    val duplicateToday = checkDuplicate && duplicateDay == dayIndex && stop.hotel && stop.status == "backup" && plan.days[dayIndex].stops.any { it.id == stop.id }
    // Blocks adding a new official stop until the plan's official identities are complete; a stop
    // already in the plan is not blocked.
    val identityPending = stop.official && duplicateDay == null && !Trip40Rules.officialIdentityComplete(plan)
    val canSubmit = !identityPending && canAdd
    // A day is full at 18 planned stops, unless a hotel is added while the day already has tonight's hotel.
    val dayFull = plan.days[dayIndex].planned.size >= 18 && (!stop.hotel || Trip40Rules.tonight(plan, dayIndex) == null)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            when {
                // Branches are tried in order and the first match wins; this one jumps to the day
                // that already holds the stop.
                duplicateDay != null && !duplicateToday -> Trip40TextButton({ onDayClick(duplicateDay) }) { Text("已在第 ${duplicateDay + 1} 天") }
                !duplicateToday && !stop.accessKnown && stop.official -> Trip40TextButton(onClick = {}, enabled = false, content = accessUnknownLabel)
                // The unlock button is enabled only when the stop names a route.
                !duplicateToday && !stop.accessible && stop.official -> Trip40Primary("解锁后可加", { stop.route?.let(onRoute) }, Modifier, stop.route != null, true)
                // Checked after the access rules, so a locked stop shows unlock even with bad
                // coordinates.
                !stop.coordinateValid -> Trip40TextButton(onClick = {}, enabled = false, content = locationUnconfirmedLabel)
                else -> Trip40Primary(
                    "加到第 ${dayIndex + 1} 天",
                    onClick = { trip40AddCardConfirm(onConfirm, dayIndex, terminal) },
                    modifier = Modifier.testTag("trip40_add_confirm"),
                    enabled = !dayFull && canSubmit
                )
            }
        },
        dismissButton = { Trip40TextButton(onDismiss) { Text("取消") } },
        title = { Text(stop.name) },
        text = {
            Trip40AddCardContent(extraContent, stop, rawDay, plan, dayIndex, terminal, !identityPending, dayFull, showPicker)
        }
    )
    if (showPicker.value) {
        // The picker opens on the clamped day, not on the raw one.
        Trip40DayPicker(plan, "加到哪一天", dayIndex, { showPicker.value = false }) {
            selectedDay = it
            showPicker.value = false
        }
    }
}

// Body of the add card: target day, placement choice and the warnings that block or qualify the add.
@Composable
private fun Trip40AddCardContent(
    header: (@Composable () -> Unit)?,
    stop: Trip40Stop,
    dayIndex: Int?,
    plan: Trip40Plan,
    day: Int,
    addAtEnd: MutableState<Boolean>,
    officialConfirmed: Boolean,
    dayFull: Boolean,
    daysOpen: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState()),
    ) {
        header?.invoke()
        Row(
            modifier = Modifier,
        ) {
            Text(
                text = "加到第 ${day + 1} 天",
                modifier = Modifier.weight(1f),
                fontSize = 15.sp,
            )
            val onChoose = remember { { daysOpen.value = true } }
            Trip40TextButton(onChoose) { Text("换一天") }
        }
        if (stop.coordinateValid && stop.accessible) {
            // dayIndex here is the caller's raw day, so null means the day was chosen as the
            // nearest one.
            Text(
                text = if (dayIndex == null) "这一天离它最近，按到路线的距离估算" else "正在看的这一天",
                fontSize = 13.sp,
            )
            // The choice chips appear only for non-hotels whose best insertion index differs from
            // the end index; otherwise both choices would put the stop in the same place.
            if (!stop.hotel && Trip40Rules.bestIndex(plan, day, stop) != Trip40Rules.endIndex(plan, day)) {
                // Keyed on the state object, so the lambda is rebuilt only if another state is
                // passed in.
                val onSmartClick = remember(addAtEnd) { { addAtEnd.value = false } }
                FilterChip(
                    selected = !addAtEnd.value,
                    onClick = onSmartClick,
                    label = { Text("按距离插入", fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    modifier = Modifier.testTag("trip40_placement_smart").heightIn(min = 44.dp),
                    colors = trip40ChipColors(),
                )
                val onEndClick = remember(addAtEnd) { { addAtEnd.value = true } }
                FilterChip(
                    selected = addAtEnd.value,
                    onClick = onEndClick,
                    label = { Text("加到当天末尾", fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    modifier = Modifier.testTag("trip40_placement_end").heightIn(min = 44.dp),
                    colors = trip40ChipColors(),
                )
            }
            // Describes the placement for the current choice and updates as soon as a chip flips
            // it.
            Text(
                text = Trip40Rules.placement(plan, day, stop, addAtEnd.value),
                fontSize = 13.sp,
            )
            // Warns only for distances above 100 km that are finite, so an infinite distance shows
            // no warning.
            if (Trip40Rules.distanceToDay(plan, day, stop) > 100.0 && abs(Trip40Rules.distanceToDay(plan, day, stop)).isFinite()) {
                Text(
                    text = "离现在的路线超过 100 公里，确认是你想去的地方",
                    fontSize = 13.sp,
                )
            }
        } else {
            Text(
                text = if (!stop.accessible) "解锁后读取官方位置，再预览插入安排" else "位置待确认，暂不计算插入位置和多开距离",
                fontSize = 13.sp,
            )
        }
        if (!officialConfirmed) Text("行程里部分官方地点待确认，暂时不能再加官方内容", fontSize = 13.sp)
        // The 18 here matches the dayFull threshold computed by the caller.
        if (dayFull) Text("第 ${day + 1} 天已满 18 个，先把别的点设为备选", fontSize = 13.sp)
    }
}

// Confirms the add with the chosen day and whether the stop goes to the end of that day.
private fun trip40AddCardConfirm(onAdd: (Int, Boolean) -> Unit, day: Int, addAtEnd: MutableState<Boolean>) {
    onAdd(day, addAtEnd.value)
}

/**
 * The plan's days once the chosen official days of a route are added, all of them when none are
 * chosen. A locked route gives null, since nothing from it can be added yet.
 */
internal suspend fun Trip40Catalog.routeDays(plan: Trip40Plan, route: Trip40OfficialRoute, chosen: Set<String>): List<Trip40Day>? {
    // Reads the route again by id, so the unlocked flag and days come from this read, not from the
    // route object passed in.
    val read = route(route.id)
    if (!read.unlocked) return null
    // Keeps importable days, filtered by chosen id when any are chosen. Each kept day is added in
    // order to the plan built so far; for days a, b, c with {a, c} chosen, a then c are added. If
    // no day passes, the plan's days come back unchanged.
    return read.days.filter { it.canImport && (chosen.isEmpty() || it.id in chosen) }
        .fold(plan) { next, official -> Trip40Adjust.addOfficialDay(next, day(official)).first }.days
}

package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
private fun Trip40SearchScreenBody(
    plan:Trip40Plan, initialDay:Int?, onBack:()->Unit, budget:Long?=null, catalog:Trip40Catalog?=null,
    lodging:Boolean=false, onPlanDays:(List<Trip40Day>)->Unit={}, onDayChange:(Int)->Unit={}, onQueryChange:(String)->Unit={}, onAddStop:(Int,Trip40Stop,Boolean)->Unit
){
    val context=LocalContext.current
    // A given catalog wins. Otherwise a remote one is built and rebuilt only when budget or
    // catalog changes.
    val c0=remember(budget,catalog){catalog ?: Trip40RemoteCatalog(context,budget)}
    val scope=rememberCoroutineScope()
    var query by remember{mutableStateOf("")}
    var page by remember{mutableIntStateOf(0)}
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
    LaunchedEffect(lodging,selectedDay){
        if(!lodging)return@LaunchedEffect
        // With no day chosen, stays are loaded for day 0.
        try{stays=c0.stays(plan,selectedDay ?: 0)}catch(e:kotlinx.coroutines.CancellationException){throw e}catch(_:Exception){error="附近住宿暂时无法加载，可以搜酒店名"}
    }
    LaunchedEffect(query,page){
        // Only the newest query may publish its results or clear the busy flag.
        val current=generation
        busy=true
        error=null
        // Clear old matches first so they don't show under the new query.
        results=Trip40SearchResults()
        try{
            if(query.isBlank()){
                val next=c0.routes("")
                // hasMore is true only when exactly 50 routes come back, meaning a full page.
                if(current==generation){routes=next;hasMore=next.size==50}
            }else{
                // Each keystroke restarts this effect and cancels this wait, so a search is sent
                // only after 350 ms without typing.
                delay(350)
                val next=c0.search(query)
                if(current==generation)results=next
            }
        }catch(e:kotlinx.coroutines.CancellationException){
            throw e
        }catch(_:Exception){
            if(current==generation)error="地点暂时无法加载，请稍后重试"
        }finally{
            // A stale run must not clear busy while the newest run is still loading.
            if(current==generation)busy=false
        }
    }
    val nearby=remember(plan,selectedDay,route,results,stays){
        // plan.days must not be empty, because coerceIn throws on an empty range. With no day
        // chosen, day 0 is used.
        val from=(selectedDay ?: 0).coerceIn(plan.days.indices)
        val selectedStops=route?.days?.flatMap{it.stops}.orEmpty()
        val planStops=plan.days.flatMap{it.stops}
        // Candidates are stays, then the chosen route's stops, then the plan's stops, then the
        // search points.
        Trip40Rules.nearbyHotels(plan,from,stays+selectedStops+planStops+results.points)
    }
    Scaffold(topBar={
        Column(Modifier.statusBarsPadding().padding(12.dp)){
            Row{Trip40TextButton(onBack,text={Text("‹")});Text(if(lodging)"今晚住哪"else"找地方",Modifier.padding(12.dp),fontSize=19.sp)}
            OutlinedTextField(query,{
                val next=it.take(80)
                // Bump the generation only when the capped text really changes, so loads still
                // running for the old query can no longer publish. Any chosen route and selection
                // are dropped with it.
                if(next!=query){generation+=1;query=next;route=null;selectedIds=emptySet()}
            },label={Text(if(lodging)"搜酒店名"else"搜地名、线路或官方的某一天")},
            modifier=Modifier.fillMaxWidth().testTag("trip40_search_query"),singleLine=true)
            Row{Text(selectedDay?.let{"加到第 ${it+1} 天"} ?: "加到离它最近的那天",Modifier.weight(1f).padding(top=12.dp),fontSize=13.sp);Trip40TextButton({showDayPicker=true},text={Text("改")})}
        }
    },bottomBar={
        val r=route
        if(r!=null)Trip40Primary("加到行程",{scope.launch{
            busy=true
            try{
                val days=c0.routeDays(plan,r,selectedIds)
                // A null result means the route can't be added yet, so the unlock dialog opens.
                // Otherwise the days are passed up and the selection is reset.
                if(days==null)alertRoute=r else{onPlanDays(days);selectedIds=emptySet()}
            }catch(e:kotlinx.coroutines.CancellationException){throw e}catch(_:Exception){error="重新调整失败，请稍后重试"}finally{busy=false}
        }},Modifier.padding(16.dp).fillMaxWidth())
    },containerColor=tripPaper){p->
        LazyColumn(Modifier.fillMaxSize().padding(p).imePadding().testTag("trip40_search_results"),contentPadding=PaddingValues(16.dp),verticalArrangement=Arrangement.spacedBy(8.dp)){
            error?.let{e->item{Text(e)}}
            if(query.isBlank()){
                if(lodging&&nearby.isNotEmpty()){
                    item{Trip40Header("附近住宿")}
                    // At most 8 nearby stays are listed.
                    items(nearby.take(8),key={it.id}){Trip40OfficialItem(it,false,{selectedStop=it}){}}
                }
                item{Trip40Header("先从一条路线开始")}
                // Placeholders show only while the first load has nothing to list.
                if(busy&&routes.isEmpty())items(4){Trip40Skeleton(Modifier.fillMaxWidth().height(82.dp))}
                if(routes.isEmpty()&&!busy)item{Text("暂时没读到可选的官方线路。检查一下网络，或搜一个地名。")}
                items(routes,key={it.id}){r->
                    Row(Modifier.testTag("trip40_route_${r.id}").fillMaxWidth().padding(2.dp),verticalAlignment=Alignment.CenterVertically){
                        Column(Modifier.weight(1f).clickable{route=r;selectedIds=emptySet()}.padding(12.dp)){Text(r.title,fontWeight=FontWeight.SemiBold);Text("${r.days.size} 天 · ${r.days.sumOf{it.stops.size}} 个官方点",color=tripMuted,fontSize=13.sp)}
                        Trip40Primary("看",{route=r;selectedIds=emptySet()},Modifier.padding(end=8.dp).testTag("trip40_route_view_${r.id}"))
                    }
                }
                if(hasMore)item{Trip40Ghost("再来一页"){page+=1}}
            }else{
                item{Text("搜 \"$query\"",fontWeight=FontWeight.SemiBold)}
                if(busy)items(3){Trip40Skeleton(Modifier.fillMaxWidth().height(82.dp))}
                // Each matched route is shown as a stop card with its day count.
                if(results.routes.isNotEmpty()){item{Trip40Header("走一整条路线")};items(results.routes,key={it.id}){r->Row(Modifier.testTag("trip40_search_route_${r.id}").fillMaxWidth(),verticalAlignment=Alignment.CenterVertically){Column(Modifier.weight(1f)){Trip40OfficialItem(Trip40Stop(r.id,r.title,"从第一天开始",null,r.days.size,"official"),false,{route=r;selectedIds=emptySet()}){}};Trip40Primary("看",{route=r;selectedIds=emptySet()},Modifier.padding(end=8.dp).testTag("trip40_search_route_view_${r.id}"))}}}
                if(results.routes.isNotEmpty()||results.points.isNotEmpty())item{Trip40Header("想加几个地点")}
                items(results.points,key={it.id}){s->Trip40OfficialItem(s,false,{selectedStop=s}){}}
                if(results.routes.isEmpty()&&results.points.isEmpty()&&!busy)item{Text("没找到 \"$query\"。换个说法，或者先看一条路线。")}
            }
        }
    }
    if(showDayPicker)Trip40DayPicker(plan,"加到哪一天",selectedDay,{showDayPicker=false}){selectedDay=it;showDayPicker=false}
    val currentStop=selectedStop
    // Capture the stop now, so onAdd still reports it after selectedStop is cleared.
    if(currentStop!=null)Trip40AddCard(plan,currentStop,selectedDay,{selectedStop=null},onDayChange,onQueryChange,lodging,onAdd={day,added->onAddStop(day,currentStop,added);selectedStop=null})
    // Confirming passes the route id to onQueryChange and closes the dialog.
    alertRoute?.let{r->AlertDialog(onDismissRequest={alertRoute=null},title={Text(r.title)},text={Text("这条路线需要先解锁")},confirmButton={Trip40Primary("解锁后可加",{onQueryChange(r.id);alertRoute=null},enabled=true)},dismissButton={Trip40TextButton({alertRoute=null},text={Text("关")})})}
}

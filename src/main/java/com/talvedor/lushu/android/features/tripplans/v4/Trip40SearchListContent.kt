/*
 * Builds the lazy list for a trip search screen and holds the coroutine helpers that its rows
 * start when tapped. With a blank query the list shows official routes; tapping one loads it into
 * selectedRoute through showOfficialRoute, and tapping a day of an unlocked route adds that day to
 * the plan. With a non-blank query it shows sections of search results, and tapping a route or day
 * row clears the query so the list switches back to the route view. Every helper uses the same
 * loading and error flags in the same way: it sets loading, clears error, copies any exception
 * message into error and resets loading in finally.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Builds the lazy list content of the search screen: loading and error rows, the hotel list,
// the official routes when the query is blank, and the search results otherwise.
private fun LazyListScope.buildTrip40SearchLazyColumn(
    hotelsOnly: Boolean,
    hotelCandidates: List<Trip40Stop>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    retryCount: MutableIntState,
    plan: Trip40Plan,
    results: MutableState<Trip40SearchResults>,
    onPlanChange: (Trip40Plan) -> Unit,
    scope: CoroutineScope,
    catalog: Trip40Catalog,
    pendingStop: MutableState<Trip40Stop?>,
    stopPickerOpen: MutableState<Boolean>,
    query: MutableState<String>,
    officialRoutes: MutableState<List<Trip40OfficialRoute>>,
    previewDayId: MutableState<String?>,
    selectedRoute: MutableState<Trip40OfficialRoute?>,
    pendingRouteId: MutableState<String?>,
    hasMoreRoutes: MutableState<Boolean>,
    routePage: MutableIntState,
    onUnlockRoute: (String?) -> Unit,
) {
    if (loading.value) item { Trip40Loading("正在搜线路、天、地点") }
    // Retry only increments retryCount and nothing here reads it, so the retry depends on code
    // that watches this counter.
    error.value?.let { msg ->
        item { Text(msg); Trip40TextButton(onClick = { retryCount.intValue = retryCount.intValue + 1 }) { Text("重试") } }
    }

    // The hotel section is added ahead of the query-driven sections and does not replace them, so
    // both appear when hotelsOnly is true.
    if (hotelsOnly) {
        item { Text("已在行程里", fontSize = 17.sp) }
        items(hotelCandidates) { stop ->
            Trip40ListItem(stop.name, if (stop.hotel) "酒店 · ${results.value.context(stop)}" else "可选点 · ${results.value.context(stop)}", if (stop.official) "官方" else "民间", stop.coordinateValid, false, {
                // Both writes happen in the same click, so the picker opens with this stop already
                // pending; the plan itself is not changed here.
                pendingStop.value = stop
                stopPickerOpen.value = true
            })
        }
        if (hotelCandidates.isEmpty()) item { Text("空白行程到此为止", fontSize = 13.sp) }
    }

    // A query that is empty or only whitespace selects the route view.
    if (query.value.isBlank()) {
        item { Text("\u4ece\u5b98\u65b9\u7ebf\u8def\u91cc\u6311\u51e0\u5929", fontSize = 17.sp); if (catalog.planBoundContent) Text("\u9009\u4e2d\u540e\u8bfb\u53d6\u5b98\u65b9\u786e\u8ba4\u70b9\u5e8f\u548c\u4f4d\u7f6e\u9884\u89c8\uff0c\u786e\u8ba4\u524d\u4e0d\u6539\u52a8\u884c\u7a0b\u3002", fontSize = 13.sp) }
        items(officialRoutes.value) { route ->
            Trip40ListItem(route.title, "${route.days.size} 天", "官方", true, false, {
                // The preview day is cleared so a day chosen for an earlier route does not carry
                // over to this one.
                previewDayId.value = null
                showOfficialRoute(scope, catalog, route.id, loading, error, selectedRoute, pendingRouteId)
            })
        }
        if (hasMoreRoutes.value) {
            item {
                // The button is disabled while any load runs, which stops a second page request
                // from starting here before the first one ends.
                Trip40TextButton(
                    onClick = { loadMoreOfficialRoutes(scope, routePage, officialRoutes, catalog, loading, query, hasMoreRoutes, error) },
                    enabled = !loading.value,
                ) { Text("加载更多线路") }
            }
        }
        // The selected route renders only in this branch, which is why the search rows below clear
        // the query before they load a route.
        selectedRoute.value?.let { route ->
            item { Text(route.title, fontSize = 17.sp) }
            if (!route.unlocked) item {
                Text("\u8fd9\u6761\u7ebf\u8def\u8fd8\u6ca1\u89e3\u9501\uff0c\u89e3\u9501\u540e\u5c31\u80fd\u52a0\u8fdb\u884c\u7a0b", fontSize = 13.sp)
                Trip40Primary("\u89e3\u9501\u540e\u53ef\u52a0", onClick = { onUnlockRoute(route.id) })
            }
            items(route.days) { day ->
                Trip40ListItem(day.title, "${day.planned.size} 个要去点", if (route.unlocked) "点进来加" else "先预览", true, false, {
                    // Unlocked routes add the tapped day to the plan, while locked routes only
                    // record the day id for preview.
                    if (route.unlocked) {
                        scope.launch {
                            loading.value = true
                            error.value = null
                            try {
                                // Only the first element of the pair returned by addOfficialDay is
                                // passed on; if catalog.day or the add throws, the message goes to
                                // error and the plan is left unchanged.
                                onPlanChange(Trip40Adjust.addOfficialDay(plan, catalog.day(day)).first)
                                // The route is cleared only after a successful add, so after a
                                // failure its days stay visible and the user can tap again.
                                selectedRoute.value = null
                            } catch (e: Exception) {
                                error.value = e.message
                            } finally {
                                loading.value = false
                            }
                        }
                    } else {
                        previewDayId.value = day.id
                    }
                })
            }
        }
    } else {
        // Unlike the later section headers, this one appears only when there are route results.
        if (results.value.routes.isNotEmpty()) item { Text("整次旅行", fontSize = 17.sp) }
        items(results.value.routes) { route ->
            Trip40ListItem(route.title, "${route.days.size} 天", "官方", true, false, {
                // Clearing the query switches to the route view, where the loaded route appears,
                // and routePage is reset to 0.
                query.value = ""
                routePage.intValue = 0
                previewDayId.value = null
                showOfficialRoute(scope, catalog, route.id, loading, error, selectedRoute, pendingRouteId)
            })
        }
        item { Text("\u5b98\u65b9\u7684\u67d0\u4e00\u5929", fontSize = 17.sp); results.value.officialMessage?.let { Text(it, fontSize = 13.sp) } }
        // Summaries are split by kind into DAY and POI, so a summary of any other kind is not
        // shown.
        items(results.value.summaries.filter { it.kind == "DAY" }) { item -> Trip40ListItem(item.title, item.reason, "") }
        items(results.value.days) { (route, day) ->
            Trip40ListItem(day.title, route.title, "官方", true, false, {
                query.value = ""
                routePage.intValue = 0
                // Unlike the route rows, this sets previewDayId to the tapped day instead of
                // clearing it.
                previewDayId.value = day.id
                showOfficialRoute(scope, catalog, route.id, loading, error, selectedRoute, pendingRouteId)
            })
        }
        item { Text("官网 / 民间的一个点", fontSize = 17.sp) }
        items(results.value.summaries.filter { it.kind == "POI" }) { item -> Trip40ListItem(item.title, item.reason, "") }
        // When hotelsOnly is true, a point is kept only if it is a hotel or an official point
        // without valid coordinates; for example, an official non-hotel point with valid
        // coordinates is dropped, and one with invalid coordinates is kept.
        items(results.value.points.filter { !hotelsOnly || it.hotel || (it.official && !it.coordinateValid) }) { point -> Trip40ListItem(point.name, if (point.hotel) "酒店 · ${results.value.context(point)}" else "可选点 · ${results.value.context(point)}", if (point.official) "官方" else "民间", point.coordinateValid, false, { pendingStop.value = point; stopPickerOpen.value = true }) }
        item { Text("\u5730\u56fe\u4e0a\u7684\u5730\u70b9", fontSize = 17.sp); results.value.placesMessage?.let { Text(it, fontSize = 13.sp) } }
        // Map places only need to be hotels when hotelsOnly is true; the official flag plays no
        // part here.
        items(results.value.places.filter { !hotelsOnly || it.hotel }) { place -> Trip40ListItem(place.name, if (place.hotel) "搜酒店（民间补充）" else "民间补充 · 以地图为准", "民间", place.coordinateValid, false, { pendingStop.value = place; stopPickerOpen.value = true }) }
        // The empty state appears only when routes, summaries, days, points and places are all empty,
        // nothing is loading, and there is neither an error nor a places message.
        if (results.value.routes.isEmpty() && results.value.summaries.isEmpty() && results.value.days.isEmpty() && results.value.points.isEmpty() && results.value.places.isEmpty() && !loading.value && error.value == null && results.value.placesMessage == null) item { Trip40EmptyState("没找到。换个词试试，比如城市名、会馆、景区、酒店。") }
    }
}

// Loads an official route in the background and shows it once it arrives.
private fun showOfficialRoute(
    scope: CoroutineScope,
    catalog: Trip40Catalog,
    routeId: String?,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    selectedRoute: MutableState<Trip40OfficialRoute?>,
    pendingRouteId: MutableState<String?>,
) {
    // A null id returns before any state is touched.
    if (routeId == null) return
    // The pending id is set before the coroutine starts and is cleared in finally, on success or
    // failure.
    pendingRouteId.value = routeId
    scope.launch {
        loading.value = true
        error.value = null
        try {
            selectedRoute.value = catalog.route(routeId)
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            loading.value = false
            pendingRouteId.value = null
        }
    }
}

// Fetches the next page of official routes, continuing after the last route shown.
private fun loadMoreOfficialRoutes(
    scope: CoroutineScope,
    routePage: MutableIntState,
    officialRoutes: MutableState<List<Trip40OfficialRoute>>,
    catalog: Trip40Catalog,
    loading: MutableState<Boolean>,
    query: MutableState<String>,
    hasMoreRoutes: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val page = routePage.intValue
    // With an empty list, or a last route whose id is null, nothing is fetched and the loading
    // flag is never set.
    val route = officialRoutes.value.lastOrNull() ?: return
    val lastId = route.id ?: return
    scope.launch {
        loading.value = true
        error.value = null
        try {
            // The next page is found by using the last shown route id as a cursor; routePage only
            // counts how many pages have loaded.
            val next = catalog.routesAfter("", lastId)
            // If the user typed a query while the request ran, the fetched routes are dropped and
            // routePage and hasMoreRoutes stay as they were.
            if (query.value.isBlank()) {
                officialRoutes.value = officialRoutes.value + next
                routePage.intValue = page + 1
                // An empty page turns off hasMoreRoutes, which removes the load-more button.
                hasMoreRoutes.value = next.isNotEmpty()
            }
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            loading.value = false
        }
    }
}

/**
 * Resolves the stop through the catalog, adds it to the given day with the hotel flag, and passes
 * the new plan, the day index and the unresolved stop to onStopAdded; a failure in either step
 * goes to error and skips the callback.
 */
private fun launchStopSelection(
    scope: CoroutineScope,
    stop: Trip40Stop,
    plan: Trip40Plan,
    catalog: Trip40Catalog,
    onStopAdded: (Trip40Plan, Int, Trip40Stop) -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    dayIndex: Int,
    hotel: Boolean,
) {
    scope.launch {
        loading.value = true
        error.value = null
        try {
            onStopAdded(Trip40Rules.add(plan, dayIndex, catalog.resolve(stop), hotel), dayIndex, stop)
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            loading.value = false
        }
    }
}

// Closes the shown route before handing its id on.
private fun openRoute(onOpenRoute: (String?) -> Unit, route: Trip40OfficialRoute, shownRoute: MutableState<Trip40OfficialRoute?>) {
    shownRoute.value = null
    // The id goes to the callback even when it is null, unlike showOfficialRoute, which ignores a
    // null id.
    onOpenRoute(route.id)
}

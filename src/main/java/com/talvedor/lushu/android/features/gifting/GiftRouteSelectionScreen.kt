/*
 * Lets the user pick a gift category and then one route from annualState.routes. Annual data and
 * routes are loaded when the screen enters composition for a view model. Each chip shows its
 * category's remaining quota, and the rule text follows the view model's current category. The
 * chosen route is kept in the view model through selectRoute; the "下一步" button only calls
 * onContinue and passes nothing on.
 */
package com.talvedor.lushu.android.features.gifting

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** Picks the route to give: category, then one of the eligible routes of that category. */
@Composable
fun GiftRouteSelectionScreen(viewModel: GiftViewModel, onBack: () -> Unit, onContinue: () -> Unit) {
    val state by viewModel.annualState.collectAsState()
    LaunchedEffect(viewModel) {
        viewModel.loadAnnual()
        viewModel.loadRoutes()
    }
    // The back icon is the same lambda that the confirmation screen uses.
    GiftPage("选择赠送线路", onBack, giftConfirmationBackIconLambda) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // There is one chip per GiftCategory entry; the remaining quota shows "-" until quota
            // is loaded.
            GiftCategory.entries.forEach { category ->
                FilterChip(
                    selected = state.category == category,
                    onClick = { viewModel.selectCategory(category) },
                    label = { Text("${category.label} ${state.quota?.remaining(category) ?: "-"}") },
                )
            }
        }
        Text(state.category.rule)
        GiftError(state)
        state.message?.let { Text(it) }
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (state.isLoadingRoutes) item { CircularProgressIndicator() }
            else if (state.routes.isEmpty()) item { Text("暂时没有可赠送的线路") }
            // routeId is the item key, so it must be unique within routes.
            items(state.routes, key = { it.routeId }) { route ->
                Card(Modifier.fillMaxWidth().clickable { viewModel.selectRoute(route) }.testTag("gift_route_${route.routeId}")) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Selection is compared by routeId rather than by object equality, so a
                        // reloaded route with the same id stays marked.
                        RadioButton(selected = state.selectedRoute?.routeId == route.routeId, onClick = { viewModel.selectRoute(route) })
                        Column(Modifier.weight(1f)) {
                            Text(route.title)
                            // A blank subtitle gets no line at all.
                            if (route.subtitle.isNotBlank()) Text(route.subtitle)
                            Text(route.priceText)
                        }
                    }
                }
            }
        }
        // The button stays disabled until a route is selected.
        Button(onClick = onContinue, enabled = state.selectedRoute != null, modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)) { Text("下一步") }
    }
}

/*
 * Shows the route picked earlier in the gift flow, with its category, price and remaining quota,
 * and creates the gift from it. All data comes from the view model's annualState. While busyKey is
 * "create", both ways back are blocked and the button shows progress. A create result is acted on
 * through the pending-navigation flag: it opens the share screen when shareable, otherwise the
 * created gift's record by giftId.
 */
package com.talvedor.lushu.android.features.gifting

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Confirms the chosen route and creates the gift. A shareable result opens the share screen; a
 * replay of a gift already claimed opens its record.
 */
@Composable
fun GiftConfirmationScreen(
    viewModel: GiftViewModel,
    onBack: () -> Unit,
    onOpenShare: () -> Unit,
    onOpenCreatedGift: (String) -> Unit,
) {
    val state by viewModel.annualState.collectAsState()
    val creating = state.busyKey == "create"
    // With an empty handler that is enabled only while creating, the system back gesture is
    // swallowed; the top-bar back is turned off separately through backEnabled below.
    BackHandler(enabled = creating) {}
    // The effect restarts whenever the pending flag changes; it navigates only if a result exists
    // and the flag is still true, and it consumes the flag before calling out.
    LaunchedEffect(state.createResultNavigationPending) {
        val created = state.createResult ?: return@LaunchedEffect
        if (!state.createResultNavigationPending) return@LaunchedEffect
        viewModel.consumeCreateResultNavigation()
        if (created.isShareable) onOpenShare() else onOpenCreatedGift(created.giftId)
    }
    GiftPage("确认赠送", onBack, giftConfirmationBackIconLambda, backEnabled = !creating) {
        val route = state.selectedRoute
        if (route == null) {
            Text("请先选择要赠送的线路")
            return@GiftPage
        }
        Card(Modifier.fillMaxWidth()) {
            Text(route.title, Modifier.padding(12.dp))
            Text("${route.category.label} · ${route.priceText}", Modifier.padding(horizontal = 12.dp))
            // A dash shows while quota is still null.
            Text("剩余额度 ${state.quota?.remaining(route.category) ?: "-"}", Modifier.padding(12.dp))
        }
        Text(route.category.rule)
        GiftError(state)
        state.message?.let { Text(it) }
        Spacer(Modifier.weight(1f))
        // The button stays disabled once createResult is set, so this screen cannot start a second
        // gift.
        Button(
            onClick = viewModel::createSelectedGift,
            enabled = !creating && state.createResult == null && state.canStartGift,
            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
        ) { Text(if (creating) "正在生成领取凭证…" else "确认赠送") }
    }
}

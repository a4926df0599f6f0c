/*
 * Shows one reservation for a given kind and applyId, with payment and cancellation.
 * ReservationCommerceScreen binds the reservation view model, refreshes it on every resume and
 * after a verified payment for this reservation, and can start checkout once on arrival through
 * ReservationCheckoutOnArrival. ReservationCommerceContent renders either a fallback column with
 * error, message, refresh and back controls while no item is loaded, or the detail screen plus a
 * cancel confirmation dialog. Payment goes through the WeChatPayViewModel, whose isCreatingOrder
 * flag disables the detail screen while an order is being created.
 */
package com.talvedor.lushu.android.features.profile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.talvedor.lushu.android.features.payment.productType
import com.talvedor.lushu.android.features.payment.reservationPaymentAllowed
import com.talvedor.lushu.android.features.payment.WeChatPayUiEvent
import com.talvedor.lushu.android.features.payment.WeChatPayViewModel
import com.talvedor.lushu.android.ui.theme.PtlsColors

@Composable
fun ReservationCommerceScreen(
    kind: ReservationKind,
    applyId: String,
    viewModel: ReservationCommerceViewModel,
    paymentViewModel: WeChatPayViewModel,
    onBack: () -> Unit,
    onOpenRelated: (ReservationItem) -> Unit,
    requested: Boolean = false
) {
    val state by viewModel.state.collectAsState()
    val paying by paymentViewModel.isCreatingOrder.collectAsState()
    // Rebinding runs again whenever kind or applyId changes, so the screen can be reused for
    // another reservation.
    LaunchedEffect(kind, applyId) { viewModel.bind(kind, applyId) }
    // The collector restarts when kind or applyId changes, so the filter below always compares
    // against the current reservation.
    LaunchedEffect(paymentViewModel, kind, applyId) {
        paymentViewModel.events.collect { event ->
            // Refresh only when the verified payment belongs to this reservation ("02" activity, "04" otherwise).
            if (
                event is WeChatPayUiEvent.Verified &&
                event.result.productType == (if (kind == ReservationKind.Activity) "02" else "04") &&
                event.result.productId == applyId
            ) {
                viewModel.refreshAfterPayment()
            }
        }
    }
    // The key has the form "<wireValue>:<applyId>". It is compared with the loaded item, so a
    // stale item from the previous reservation cannot start checkout.
    ReservationCheckoutOnArrival(
        key = "${kind.wireValue}:$applyId",
        requested = requested,
        item = state.item,
        loading = state.loading,
        paying = paying,
        onCheckout = { item ->
            paymentViewModel.purchaseReservation(item.productType(), item.applyId)
        }
    )
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer is removed on dispose, so a replaced lifecycle owner or view model never keeps
    // triggering refreshes.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refresh()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Manual payment uses the same purchase call as the automatic checkout above.
    ReservationCommerceContent(
        state = state,
        paying = paying,
        onBack = onBack,
        onRefresh = viewModel::refresh,
        onCancel = viewModel::cancel,
        onPay = { item ->
            paymentViewModel.purchaseReservation(item.productType(), item.applyId)
        },
        onOpenRelated = onOpenRelated
    )
}

@Composable
internal fun ReservationCommerceContent(
    state: ReservationCommerceState,
    paying: Boolean,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onCancel: () -> Unit,
    onPay: (ReservationItem) -> Unit,
    onOpenRelated: (ReservationItem) -> Unit
) {
    // The flag uses plain remember, so an open cancel dialog does not survive recreation.
    var cancelDialogShown by remember { mutableStateOf(false) }
    val item = state.item
    // Status bar padding is applied only in the fallback layout with no item.
    Column(
        Modifier
            .fillMaxSize()
            .then(if (item == null) Modifier.statusBarsPadding() else Modifier)
    ) {
        if (item == null) {
            state.error?.let { error ->
                Text(error, Modifier.padding(16.dp), color = PtlsColors.error)
            }
            state.message?.let { message ->
                Text(message, Modifier.padding(16.dp), color = PtlsColors.secondaryText)
            }
            Text(
                text = if (state.loading) "正在读取本人预约" else "本人预约暂未加载",
                modifier = Modifier.padding(16.dp)
            )
            // Refresh is disabled while a load is running, so loads cannot overlap.
            TextButton(
                onClick = onRefresh,
                enabled = !state.loading
            ) { Text("刷新", maxLines = 1, softWrap = false) }
            TextButton(onClick = onBack) { Text("返回", maxLines = 1, softWrap = false) }
        } else {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                ReservationDetailScreen(
                    item = item,
                    loading = state.loading || state.cancelling || paying,
                    onBack = onBack,
                    onShowTicket = { onOpenRelated(item) },
                    onCancel = { cancelDialogShown = true },
                    onPay = if (reservationPaymentAllowed(item)) {
                        { onPay(item) }
                    } else {
                        null
                    },
                    onRefresh = onRefresh,
                    message = state.error ?: state.message,
                    isError = state.error != null
                )
            }
        }
        // The item check hides the dialog if the item becomes null, but the flag stays true and
        // the dialog returns when an item reloads.
        if (cancelDialogShown && item != null) {
            ReservationCancelDialog(
                item = item,
                onDismiss = { cancelDialogShown = false },
                onConfirm = { cancelDialogShown = false; onCancel() }
            )
        }
    }
}

// Starts checkout at most once per key, as soon as the requested reservation is loaded and idle.
@Composable
internal fun ReservationCheckoutOnArrival(
    key: String,
    requested: Boolean,
    item: ReservationItem?,
    loading: Boolean,
    paying: Boolean,
    onCheckout: (ReservationItem) -> Unit
) {
    // The saveable flag survives recreation and resets only when the key changes.
    var consumed by rememberSaveable(key) { mutableStateOf(false) }
    // The effect reruns on every input change, so it fires on the first run in which the item is
    // loaded and nothing is loading or paying.
    LaunchedEffect(key, requested, item, loading, paying, consumed) {
        if (!requested || consumed || item == null || loading || paying) return@LaunchedEffect
        if (key != "${item.kind.wireValue}:${item.applyId}") return@LaunchedEffect
        // The flag is consumed even when payment is not allowed. For example, an unpayable item
        // seen once blocks any later automatic checkout for the same key.
        consumed = true
        if (reservationPaymentAllowed(item)) onCheckout(item)
    }
}

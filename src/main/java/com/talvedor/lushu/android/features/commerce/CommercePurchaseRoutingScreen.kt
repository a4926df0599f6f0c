/*
 * Decides how a product purchase proceeds by asking the controller for a purchase route. It then
 * shows the caller's legacy content, hands off to the commerce flow through onCommerce, or shows a
 * page with a waiting or unavailable notice, any controller error with retry, and a re-check
 * button. A route counts only once this screen's load for the product has returned and the state
 * has settled.
 */
package com.talvedor.lushu.android.features.commerce

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

@Composable
fun CommercePurchaseRoutingScreen(
    productId: Int,
    controller: CommerceController,
    onBack: () -> Unit,
    onCommerce: () -> Unit,
    legacyContent: @Composable () -> Unit,
) {
    val uiState by controller.state.collectAsState()
    // Keyed on controller and product, so a new product starts false again and any route already
    // in state is ignored until this screen's own load call returns.
    var started by remember(controller, productId) { mutableStateOf(false) }
    LaunchedEffect(controller, productId) {
        controller.loadPurchaseRoute(productId)
        started = true
    }
    // Only trust a route that was loaded for this product after this screen started and settled without error.
    val route = uiState.purchaseRoute.takeIf {
        started && uiState.purchaseRoute?.productId == productId && !uiState.loading && uiState.error == null
    }
    when {
        // Legacy content needs both LEGACY mode and legacyAllowed. A LEGACY route without
        // permission falls through to the page, which then shows no notice, only the error row and
        // the re-check button.
        route?.mode == CommercePurchaseMode.LEGACY && route.legacyAllowed -> legacyContent()
        else -> {
            // Keyed on route, so onCommerce fires again only when the trusted route changes. The
            // page keeps showing the waiting notice meanwhile.
            LaunchedEffect(route) {
                if (route?.mode == CommercePurchaseMode.COMMERCE) onCommerce()
            }
            CommercePage(
                title = "确认购买方式",
                onBack = onBack,
            ) {
                item {
                    // Retry and the button share a remembered lambda per controller and product,
                    // so recomposition does not create new callbacks.
                    CommerceError(
                        state = uiState,
                        retry = remember(controller, productId) { { controller.loadPurchaseRoute(productId) } },
                    )
                }
                when {
                    route?.mode == CommercePurchaseMode.UNAVAILABLE -> item {
                        AppNotice(
                            title = "商品暂不可购买",
                            message = "后台已暂停该商品；现有入住不会被修改。",
                            type = AppNoticeType.Warning,
                        )
                    }
                    // For example, started false with loading false still shows waiting, as does a
                    // COMMERCE route before navigation happens.
                    !started || uiState.loading || route?.mode == CommercePurchaseMode.COMMERCE -> item {
                        AppNotice(
                            title = "正在确认购买方式",
                            message = "请稍候，系统正在按业务版本确认是否允许购买。",
                            loading = true,
                        )
                    }
                }
                // Hidden while loading or busy, so a re-check cannot be started during an ongoing
                // request.
                if (!uiState.loading && !uiState.busy) item {
                    OutlinedButton(
                        onClick = remember(controller, productId) { { controller.loadPurchaseRoute(productId) } },
                    ) { Text("重新确认") }
                }
            }
        }
    }
}

private enum class AppNoticeType { Info, Warning }

/** A notice row of the routing screen: title, message, and a spinner while it waits. */
@Composable
private fun AppNotice(title: String, message: String, type: AppNoticeType = AppNoticeType.Info, loading: Boolean = false) =
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Warning colours the title with the theme's error colour; Info uses onSurface.
        Text(title, color = if (type == AppNoticeType.Warning) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
        Text(message)
        if (loading) CircularProgressIndicator()
    }

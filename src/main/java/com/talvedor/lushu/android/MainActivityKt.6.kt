package com.talvedor.lushu.android

import android.content.Context
import android.content.Intent
import android.util.Base64
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.update.AppUpdateConfig
import com.talvedor.lushu.android.core.update.AppUpdatePromptStore
import com.talvedor.lushu.android.features.auth.AuthViewModel
import com.talvedor.lushu.android.features.gifting.GiftSharePayload
import com.talvedor.lushu.android.features.payment.PaymentSuccessTarget
import com.talvedor.lushu.android.features.payment.PostPaymentRouteAction
import com.talvedor.lushu.android.features.payment.verifiedGuideIdForPaidRoute
import com.talvedor.lushu.android.features.routedetail.RouteDetailData
import com.talvedor.lushu.android.features.routedetail.hz.huazhuWebTargets
import com.talvedor.lushu.android.features.routedetail.hz.isHuazhuBookingTarget
import com.talvedor.lushu.android.features.share.ShareCenter
import com.talvedor.lushu.android.features.share.ShareContent
import com.talvedor.lushu.android.features.share.ShareContentType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun openPaidRoute(
    context: Context,
    scope: CoroutineScope,
    resolvingPaymentRoute: MutableState<Boolean>,
    uiState: State<AuthViewModel.UiState>,
    paymentRouteError: MutableState<String?>,
    paymentRouteRequestId: MutableState<Int>,
    target: PaymentSuccessTarget,
    authViewModel: AuthViewModel,
    navController: NavHostController,
    paymentSuccessTarget: MutableState<PaymentSuccessTarget?>,
    postPaymentRouteAction: MutableState<PostPaymentRouteAction?>,
    routeId: Int,
    nextStep: PostPaymentRouteAction.Kind?,
) {
    // Ignore repeat taps while a lookup is in flight; the flag is cleared only by the latest
    // request or by the navigation helpers below.
    if (resolvingPaymentRoute.value) return

    val authToken = TokenStore.shared(context).readToken()
    if (!uiState.value.isSignedIn || authToken == null) {
        paymentRouteError.value = "账号有变化，请重新登录后再打开这条线路。"
        return
    }

    // Capture the session and a fresh request id before launching, so the result can be discarded
    // if either changes before the response arrives.
    val boundSessionIdentity = uiState.value.sessionIdentity
    paymentRouteRequestId.value += 1
    val requestId = paymentRouteRequestId.value
    paymentRouteError.value = null
    resolvingPaymentRoute.value = true
    scope.launch {
        try {
            val detail = ApiClient.service(context).nativeRouteDetail(routeId, ExplicitAuthToken(authToken))
            // A missing guide id throws IllegalStateException, which the Exception branch turns
            // into the retry message.
            val guideId = checkNotNull(verifiedGuideIdForPaidRoute(routeId, detail)) { "Paid route ID mapping unavailable" }
            // Drop the result if a newer request, another target or another account took over meanwhile.
            if (
                requestId != paymentRouteRequestId.value ||
                paymentSuccessTarget.value != target ||
                authViewModel.uiState.value.sessionIdentity != boundSessionIdentity ||
                TokenStore.shared(context).readToken() != authToken
            ) {
                return@launch
            }
            // With no next step the pending action is cleared rather than left from an earlier
            // payment.
            val postPaymentAction = nextStep?.let { kind ->
                PostPaymentRouteAction(
                    routeId = routeId,
                    guideId = guideId,
                    sessionIdentity = boundSessionIdentity,
                    kind = kind,
                )
            }
            postPaymentRouteAction.value = postPaymentAction
            paymentSuccessTarget.value = null
            navController.navigate("route/$guideId") { launchSingleTop = true }
        } catch (error: CancellationException) {
            // Rethrow cancellation so it still stops the coroutine instead of being reported as a
            // load failure by the Exception branch.
            throw error
        } catch (error: Exception) {
            if (requestId == paymentRouteRequestId.value && paymentSuccessTarget.value == target) {
                paymentRouteError.value = "暂时没能打开这条线路，请稍后再试。"
            }
        } finally {
            // Only the newest request clears the flag, so an older request finishing late cannot
            // unlock a newer one still running.
            if (requestId == paymentRouteRequestId.value) {
                resolvingPaymentRoute.value = false
            }
        }
    }
}

private fun navigateToOrders(
    controller: NavHostController,
    paymentRouteRequestId: MutableState<Int>,
    resolvingPaymentRoute: MutableState<Boolean>,
    paymentRouteError: MutableState<String?>,
    paymentSuccessTarget: MutableState<PaymentSuccessTarget?>,
) {
    // Bumping the id makes any in-flight openPaidRoute drop its result instead of navigating away
    // from the orders page.
    paymentRouteRequestId.value += 1
    resolvingPaymentRoute.value = false
    paymentRouteError.value = null
    paymentSuccessTarget.value = null
    controller.navigate("orders")
}

private fun navigateToSearch(
    controller: NavHostController,
    paymentRouteRequestId: MutableState<Int>,
    resolvingPaymentRoute: MutableState<Boolean>,
    paymentRouteError: MutableState<String?>,
    paymentSuccessTarget: MutableState<PaymentSuccessTarget?>,
) {
    // Same invalidation as navigateToOrders, so a late route lookup cannot pull the user off
    // search.
    paymentRouteRequestId.value += 1
    resolvingPaymentRoute.value = false
    paymentRouteError.value = null
    paymentSuccessTarget.value = null
    controller.navigate("search") { launchSingleTop = true }
}

private fun navigateToPrivacyReview(
    controller: NavHostController,
    privacyReviewRequested: MutableState<Boolean>,
) {
    // Set the flag before navigating so the review screen sees it as requested.
    privacyReviewRequested.value = true
    controller.navigate("privacyReview")
}

private fun dismissOptional(
    isRequired: Boolean,
    context: Context,
    config: AppUpdateConfig,
    appUpdateConfig: MutableState<AppUpdateConfig?>,
) {
    // Required updates cannot be dismissed; a dismissal is remembered for this latestVersionCode
    // only.
    if (!isRequired) {
        AppUpdatePromptStore.rememberDismissed(context, config.latestVersionCode)
        appUpdateConfig.value = null
    }
}

/**
 * Routes are compared as declared templates, so each entry must match its destination string
 * exactly. A signed-out user never closes the flow.
 */
fun shouldCloseGiftFlowOnAccountSwitch(isSignedIn: Boolean, currentRoute: String?): Boolean =
    isSignedIn && currentRoute in setOf(
        "annualGift",
        "giftRoutes",
        "giftConfirm",
        "giftShare",
        "giftHistory",
        "giftRecord/{giftId}",
        "giftClaimResult",
    )

fun shouldCloseTripPlanFlowOnAccountSwitch(isSignedIn: Boolean, currentRoute: String?): Boolean =
    isSignedIn && currentRoute in setOf(
        "tripPlans",
        "tripPlanWizard",
        "tripPlanBlankCreate",
        "tripPlanDetail/{planId}",
        "tripPlanLegacy/{planId}",
        "tripPlanCreate/{routeId}/{routeTitle}?dayCount={dayCount}&distanceKm={distanceKm}&poiCount={poiCount}",
        "tripPlanOverviewMap/{planId}",
        "tripPlanDayMap/{planId}/{dayId}?edit={edit}",
    )

fun shouldCloseActivitySignupOnAccountSwitch(
    isSignedIn: Boolean,
    wasSignedIn: Boolean,
    currentRoute: String?,
): Boolean = isSignedIn && (
    currentRoute?.startsWith("activitySignup/") == true ||
        currentRoute?.startsWith("benefitSignup/") == true ||
        currentRoute?.startsWith("reservation/") == true ||
        (wasSignedIn && currentRoute?.startsWith("activityDetail/") == true)
    )

/**
 * A receipt with no session never matches, even a zero session.
 */
fun poiCommentReceiptBelongsToSession(receiptSessionIdentity: Long?, currentSessionIdentity: Long): Boolean =
    receiptSessionIdentity != null && receiptSessionIdentity == currentSessionIdentity

// Huazhu booking targets are kept in a lookup table instead of being encoded into the route.
fun webRoute(url: String): String = if (isHuazhuBookingTarget(url)) {
    "web/${huazhuWebTargets.offer(url)}"
} else {
    "web/${Base64.encodeToString(url.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)}"
}

/**
 * Ids with this prefix come from the lookup table; an unknown id yields an empty string.
 */
fun decodeWebRouteTarget(encoded: String): String = if (encoded.startsWith("huazhu-")) {
    huazhuWebTargets.take(encoded).orEmpty()
} else {
    // Malformed Base64 gives an empty string. A decoded Huazhu booking URL is also rejected, so
    // those targets open only through the table.
    runCatching {
        String(Base64.decode(encoded, Base64.URL_SAFE or Base64.NO_WRAP))
    }.getOrDefault("").takeUnless(::isHuazhuBookingTarget).orEmpty()
}

/**
 * When creation was opened from the wizard, pop back past the wizard as well; a null wizard id
 * falls back to the creation screen.
 */
fun tripPlanCreationPopDestination(
    creationDestinationId: Int,
    previousDestinationId: Int?,
    previousRoute: String?,
): Int = if (previousRoute == "tripPlanWizard") previousDestinationId ?: creationDestinationId else creationDestinationId

private fun tripPlanCreateSummaryQuery(dayCount: Int?, distanceKm: Int?, poiCount: Int?): String {
    val values = listOfNotNull(
        dayCount?.let { "dayCount=$it" },
        distanceKm?.let { "distanceKm=$it" },
        poiCount?.let { "poiCount=$it" },
    )
    // For example, dayCount 3 and poiCount 5 give "?dayCount=3&poiCount=5"; all null gives "".
    return if (values.isEmpty()) "" else "?${values.joinToString("&")}"
}

private fun shareRoute(context: Context, route: RouteDetailData) {
    ShareCenter.share(
        ShareContent(
            type = ShareContentType.Route,
            routeId = route.id,
            title = route.title.ifBlank { "平头路书自驾线路" },
            subtitle = route.subtitle.ifBlank { route.introText }.ifBlank { "查看自驾线路规划、游玩点和出行攻略。" },
            coverURL = route.coverURL,
        ),
    )
}

private fun shareGift(context: Context, payload: GiftSharePayload) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, payload.subject)
        putExtra(Intent.EXTRA_TEXT, payload.text)
    }
    context.startActivity(Intent.createChooser(intent, "发送领取凭证"))
}

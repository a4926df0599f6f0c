/*
 * Creates, continues, verifies and closes WeChat app-payment orders for routes, memberships,
 * reservations and commerce orders through the backend API, tracking one pending order number in a
 * local store. Every flow first reads an "APP_"-prefixed token and rechecks it around each network
 * call, so a sign-in change mid-flow aborts with PaymentAccountChanged instead of mixing accounts.
 * Purchases first settle any stored pending order via recoverPendingForPurchase, then take a
 * per-intent request id, call createOrder, and mark that id only after success. Paid reservation
 * and commerce results are cross-checked against the backend's own record before being returned,
 * and pending entries are cleared only for the order number they were saved under.
 */
package com.talvedor.lushu.android.features.payment

import android.content.Context
import android.util.Log

import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.JsonUtils
import com.talvedor.lushu.android.core.network.UserFacingMessageException
import com.talvedor.lushu.android.features.benefits.BenefitPaymentRegistry
import com.talvedor.lushu.android.features.benefits.BenefitRepository
import com.talvedor.lushu.android.features.commerce.CommerceCharge
import com.talvedor.lushu.android.features.commerce.CommerceOrder
import com.talvedor.lushu.android.features.commerce.CommerceRepository
import com.talvedor.lushu.android.features.commerce.CommerceState
import com.talvedor.lushu.android.features.commerce.commerceRequire
import com.talvedor.lushu.android.features.commerce.isCommerceOrderId
import com.talvedor.lushu.android.features.profile.ReservationItem

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Holds the application context rather than the caller's, so the stores and API services built
 * from it do not keep an Activity alive.
 */
class WeChatPayRepository(context: Context) {
    private val appContext = context.applicationContext
    private val tokenStore = TokenStore.shared(appContext)
    private val pendingStore = PendingWeChatPaymentStore(appContext)
    /**
     * Request ids are keyed by intent strings built below, for example createRouteOrder(7) uses
     * "route:7" and createReservationOrder("03", "A1") uses "reservation:03:A1".
     */
    private val requestIds = PaymentRequestIdCoordinator(PreferencesPaymentRequestIdStorage(appContext))
    private val benefitPayments = BenefitPaymentRegistry(appContext)

    fun pendingAppId(): String? = pendingStore.appId()

    fun recordPending(params: WeChatPayLaunchParams): Boolean = pendingStore.save(params)

    internal fun isBenefitOrder(id: String): Boolean = benefitPayments.contains(id)

    internal fun rememberBenefitOrder(id: String) = benefitPayments.remember(id)

    suspend fun createRouteOrder(routeId: Int): Result<WeChatPayCreationResult> {
        // A missing or non-"APP_" token becomes a failed Result here instead of an exception
        // escaping the suspend call.
        val token = runCatching { requireAppToken() }.getOrElse { return Result.failure(it) }
        // Any non-null result from recovery (continue, block or already fulfilled) ends the
        // purchase without creating a new order.
        recoverPendingForPurchase(token, "03", routeId.toString())?.let { return it }
        val intent = "route:$routeId"
        val requestId = runCatching { requestIds.forIntent(intent) }.getOrElse { return Result.failure(it) }
        val request = runCatching { WeChatAppPaymentRequest.route(routeId, requestId) }.getOrElse { return Result.failure(it) }
        // The request id is marked only when creation succeeds, so a failed create leaves that
        // intent's id unmarked.
        return createOrder(request, token)
            .onSuccess { requestIds.markOrderCreated(intent, requestId) }
    }

    suspend fun createMembershipOrder(): Result<WeChatPayCreationResult> {
        val token = runCatching { requireAppToken() }.getOrElse { return Result.failure(it) }
        recoverPendingForPurchase(token, "00", null)?.let { return it }
        val requestId = runCatching { requestIds.forIntent("membership") }.getOrElse { return Result.failure(it) }
        val request = WeChatAppPaymentRequest.membership(requestId)
        return createOrder(request, token)
            .onSuccess { requestIds.markOrderCreated("membership", requestId) }
    }

    /**
     * The token is rechecked after the detail request, so a record fetched under a previous
     * account is never handed to ownedReservation.
     */
    suspend fun reservation(productType: String, applyId: String): ReservationItem {
        val token = requireAppToken()
        val kind = reservationKind(productType)
        val element = ApiClient.service(appContext).reservationDetail(kind.wireValue, applyId, ExplicitAuthToken(token)).dataOrThrow()
        requireCurrentToken(token)
        return ownedReservation(element, kind, applyId)
    }

    /**
     * Every exception inside this block, including PaymentAccountChanged, becomes a failed Result.
     */
    suspend fun createReservationOrder(productType: String, applyId: String): Result<WeChatPayCreationResult> = runCatching {
        val token = requireAppToken()
        val item = reservation(productType, applyId)
        // reservation() reads its own token, so this recheck confirms the detail was loaded for
        // the same account captured above.
        requireCurrentToken(token)
        // The payability check runs before pending recovery, so a reservation that cannot be paid
        // fails even when an older pending order exists.
        if (!reservationPaymentAllowed(item)) throw UserFacingMessageException("当前预约暂时不能付款，请刷新或联系工作人员")
        // getOrThrow unwraps the recovered Result so a recovery failure becomes this call's
        // failure.
        recoverPendingForPurchase(token, productType, applyId)?.let { return@runCatching it.getOrThrow() }
        val intent = "reservation:$productType:$applyId"
        val requestId = requestIds.forIntent(intent)
        requireCurrentToken(token)
        val request = reservationPaymentRequest(item, requestId)
        // Passing the item makes createOrder query the new order and check it against this
        // reservation before anything is saved as pending.
        createOrder(request, token, item).getOrThrow().also {
            requireCurrentToken(token)
            requestIds.markOrderCreated(intent, requestId)
        }
    }

    /**
     * Orders registered in benefitPayments are loaded through BenefitRepository; all others go
     * through CommerceRepository, and the token is rechecked after either load.
     */
    internal suspend fun commerceOrder(orderId: String): CommerceOrder {
        val token = requireAppToken()
        val order = if (isBenefitOrder(orderId)) BenefitRepository(appContext).order(orderId).order
        else CommerceRepository(appContext).order(orderId)
        requireCurrentToken(token)
        return order
    }

    internal suspend fun createCommerceOrder(orderId: String): Result<WeChatPayCreationResult> = runCatching {
        val token = requireAppToken()
        val order = commerceOrder(orderId)
        // The order is reloaded here rather than trusted from the caller, so a state change since
        // the screen loaded stops the payment.
        commerceRequire(order.canPay, "订单状态已变化，请刷新后确认付款")
        recoverPendingForPurchase(token, "04", orderId)?.let { return@runCatching it.getOrThrow() }
        val intent = "commerce:$orderId"
        val requestId = requestIds.forIntent(intent)
        val request = commercePaymentRequest(order, requestId)
        // Supplying expectedCommerce makes createOrder verify that the created payment is bound to
        // this order.
        createOrder(request, token, expectedCommerce = order)
            .getOrThrow()
            .also { requireCurrentToken(token); requestIds.markOrderCreated(intent, requestId) }
    }

    /**
     * Reuses an existing order number, so no pending recovery or request id is involved; numbers
     * failing isWeChatAppOrder are rejected before the token is read.
     */
    suspend fun continueOrder(outOrderNo: String): Result<WeChatPayCreationResult> {
        if (!isWeChatAppOrder(outOrderNo)) {
            return Result.failure(UserFacingMessageException("这笔订单不能在这里继续支付"))
        }
        val token = runCatching { requireAppToken() }.getOrElse { return Result.failure(it) }
        return createOrder(WeChatAppPaymentRequest.continuation(outOrderNo), token)
    }

    suspend fun queryOrder(outOrderNo: String, expectedToken: String? = null): Result<WeChatPayVerification> = runCatching {
        // A caller-supplied token pins the query to that account; otherwise the current stored
        // token is used.
        val token = expectedToken ?: requireAppToken()
        queryOrderWithToken(outOrderNo, token)
    }

    /**
     * Checks the token both before and after the query; a non-success response raises
     * WeChatPayQueryRejected carrying the code that closeUnpaidOrder and recoverPendingForPurchase
     * inspect.
     */
    private suspend fun queryOrderWithToken(outOrderNo: String, token: String): WeChatPayVerification {
        requireCurrentToken(token)
        val response = ApiClient.service(appContext).weChatAppQueryOrder(
            buildJsonObject { put("outOrderNo", outOrderNo) },
            ExplicitAuthToken(token),
        )
        requireCurrentToken(token)
        // Only the response code and status are logged.
        Log.i(
            "WeChatPayQuery",
            "query-order code=${response.code} status=${JsonUtils.string(response.data, "status") ?: "-"}",
        )
        if (!response.isSuccess) throw WeChatPayQueryRejected(response.code, response.displayMessage)
        // Declared var because a paid reservation or commerce result is replaced below by a copy
        // carrying backend-confirmed fields.
        var parsed = parseWeChatPayVerification(outOrderNo, response.data)
        // Paid orders for bookable products are checked against the backend record before being trusted.
        if (
            parsed.productType in reservationProductTypes &&
            parsed.status == WeChatPayOrderStatus.PAID
        ) {
            val productType = parsed.productType!!
            val productId = parsed.productId
                ?: throw UserFacingMessageException("支付结果还在确认中，请勿重复支付；稍后重新打开 App 或到「我的订单」查看")
            // Product type "04" with a commerce order id is checked against the commerce order;
            // every other matching product type is checked against the reservation detail.
            parsed = if (productType == "04" && isCommerceOrderId(productId)) {
                val order = commerceOrder(productId)
                requireCurrentToken(token)
                requireCommercePaymentBinding(parsed, order)
                // deposit holds only for an INTENTION_FEE charge with payStatus "1"; it sets a
                // flag and does not change the PAID status.
                val deposit = order.purchase.configuration.charge == CommerceCharge.INTENTION_FEE && order.payStatus == "1"
                // full needs every condition: for example a FULL_PRICE order in SHIPPED with
                // payStatus "1" and confirmed settlement still yields false if settledTotalAmount
                // differs from total(quantity). Benefit orders also accept CARD_DELIVERED and
                // ACTIVATED.
                val full = order.purchase.configuration.charge == CommerceCharge.FULL_PRICE &&
                    order.payStatus == "1" &&
                    order.settlementConfirmed &&
                    order.settledTotalAmount == order.purchase.configuration.total(order.purchase.quantity) &&
                    order.state in if (isBenefitOrder(productId)) {
                        setOf(CommerceState.READY, CommerceState.SHIPPED, CommerceState.RECEIVED, CommerceState.CARD_DELIVERED, CommerceState.ACTIVATED)
                    } else {
                        setOf(CommerceState.READY, CommerceState.SHIPPED, CommerceState.RECEIVED)
                    }
                parsed.copy(commerceIntentionConfirmed = deposit, commerceFullPriceConfirmed = full)
            } else {
                val kind = reservationKind(productType)
                val element = ApiClient.service(appContext).reservationDetail(kind.wireValue, productId, ExplicitAuthToken(token)).dataOrThrow()
                requireCurrentToken(token)
                val item = ownedReservation(element, kind, productId)
                requireReservationOrder(parsed, item)
                // The reservation's own pay status code is attached so the caller sees the backend
                // record next to the WeChat status.
                parsed.copy(reservationPayStatus = item.payStatusCode)
            }
        }
        // The message is computed from the final copy, so flags set above feed into it; benefitV2
        // is true only for "04" orders whose id is registered in benefitPayments.
        return parsed.copy(
            message = parsed.userVisibleMessage(),
            benefitV2 =
                parsed.productType == "04" &&
                parsed.productId?.let(::isBenefitOrder) == true,
        )
    }

    /**
     * Closes only after confirming UNPAID (or an authoritative rejection), then re-queries and
     * accepts only CLOSED before clearing the pending entry.
     */
    suspend fun closeUnpaidOrder(outOrderNo: String, expectedToken: String): Result<WeChatPayVerification> = runCatching {
        if (!isWeChatAppOrder(outOrderNo)) {
            throw UserFacingMessageException("这笔订单不能在这里取消")
        }
        if (!expectedToken.startsWith("APP_")) {
            throw UserFacingMessageException("请退出后重新登录，再试一次")
        }
        requireCurrentToken(expectedToken)

        val before = try {
            queryOrderWithToken(outOrderNo, expectedToken)
        } catch (error: WeChatPayQueryRejected) {
            // Rejection codes in AUTHORITATIVE_CLOSE_QUERY_REJECTIONS leave no prior state and the
            // close is still attempted; any other rejection aborts.
            if (error.code !in AUTHORITATIVE_CLOSE_QUERY_REJECTIONS) throw error
            null
        }
        // Any known status other than UNPAID stops the close with the matching closeHint text.
        if (before != null && before.status != WeChatPayOrderStatus.UNPAID) {
            throw UserFacingMessageException(closeHint(before.status))
        }

        requireCurrentToken(expectedToken)
        val response = ApiClient.mutationService(appContext).weChatAppCloseOrder(
            buildJsonObject { put("outOrderNo", outOrderNo) }, ExplicitAuthToken(expectedToken),
        )
        requireCurrentToken(expectedToken)
        response.dataOrThrow()
        // The close response alone is not accepted; the order must read back as CLOSED.
        val closed = queryOrderWithToken(outOrderNo, expectedToken)
        if (closed.status != WeChatPayOrderStatus.CLOSED) {
            throw UserFacingMessageException(closeHint(closed.status))
        }
        // Clears only if the stored pending number is this order, so a newer pending order
        // survives.
        pendingStore.clearIfOrderNo(outOrderNo)
        closed
    }

    suspend fun verifyPendingAfterCallback(
        callback: WeChatSdkCallback,
    ): WeChatPayVerification? {
        // Nothing pending, no stored token, or a token without the "APP_" prefix all return null
        // and show nothing.
        val outOrderNo = pendingStore.orderNo() ?: return null
        val expectedToken = tokenStore.readToken() ?: return null
        if (!expectedToken.startsWith("APP_")) return null
        // Callback code -2 gets a single query; any other code allows up to six attempts with
        // delays.
        val maxAttempts = if (callback.code == -2) 1 else 6
        val result = queryOrderUntilSettled(outOrderNo, expectedToken, maxAttempts)
            .getOrElse { error ->
                if (error !is PaymentAccountChanged && tokenStore.readToken() == expectedToken) {
                    return unknownVerification(outOrderNo)
                }
                return null
            }
        // The token is checked again after the possibly long retry loop before the pending entry
        // is touched.
        if (tokenStore.readToken() != expectedToken) return null
        if (result.shouldClearPending()) {
            pendingStore.clearIfOrderNo(outOrderNo)
        }
        // The callback code shapes both the presented result and its message.
        val canonical = result.presentedAfterCallback(callback.code)
        return canonical.copy(message = callbackMessage(callback, canonical))
    }

    suspend fun recheckPending(expectedToken: String? = null): WeChatPayVerification? {
        val outOrderNo = pendingStore.orderNo() ?: return null
        val token = expectedToken ?: tokenStore.readToken() ?: return null
        if (!token.startsWith("APP_")) return null
        // Ensures a caller-supplied token is still the signed-in one before querying.
        if (tokenStore.readToken() != token) return null
        return queryOrderUntilSettled(outOrderNo, token, 1)
            .getOrElse {
                // These returns leave recheckPending itself, not just the lambda, so a changed
                // account yields null.
                if (it is PaymentAccountChanged || tokenStore.readToken() != token) return null
                unknownVerification(outOrderNo)
            }
            .also {
                // Rechecks the account after the query so a pending entry is not cleared on behalf
                // of a different sign-in.
                if (tokenStore.readToken() != token) return null
                if (it.shouldClearPending()) {
                    pendingStore.clearIfOrderNo(outOrderNo)
                }
            }
    }

    /**
     * Builds a placeholder result; when benefitPayments maps this payment to an order id it is
     * tagged "04" with benefitV2 so callers can still route to that order.
     */
    private fun unknownVerification(outOrderNo: String): WeChatPayVerification {
        val orderId = benefitPayments.orderForPayment(outOrderNo)
        return WeChatPayVerification(
            outOrderNo = outOrderNo,
            status = WeChatPayOrderStatus.UNKNOWN,
            message = "支付结果还在确认中，请勿重复支付；稍后重新打开 App 或到「我的订单」查看",
            productType = if (orderId != null) "04" else null,
            productId = orderId,
            benefitV2 = orderId != null,
        )
    }

    // Resolves a still-pending WeChat order before a new purchase; null means a new order may be created.
    private suspend fun recoverPendingForPurchase(
        expectedToken: String,
        productType: String,
        productId: String?,
    ): Result<WeChatPayCreationResult>? {
        // With no stored pending order the caller proceeds to create a new one.
        val pendingOrderNo = pendingStore.orderNo() ?: return null
        return runCatching { queryOrderWithToken(pendingOrderNo, expectedToken) }
            .fold(
                onSuccess = { verification ->
                    when (val decision = pendingPurchaseDecision(
                        verification, productType, productId,
                    )) {
                        // Create clears the stale pending entry and returns null, letting the
                        // caller create a fresh order.
                        PendingPurchaseDecision.Create -> {
                            pendingStore.clearIfOrderNo(pendingOrderNo)
                            null
                        }
                        is PendingPurchaseDecision.Continue ->
                            createOrder(WeChatAppPaymentRequest.continuation(decision.outOrderNo), expectedToken)
                        is PendingPurchaseDecision.Block ->
                            Result.failure(UserFacingMessageException(decision.message))
                        is PendingPurchaseDecision.AlreadyFulfilled -> {
                            pendingStore.clearIfOrderNo(pendingOrderNo)
                            Result.success(WeChatPayCreationResult.Verified(decision.verification))
                        }
                    }
                },
                onFailure = { error ->
                    if (isReleasableQueryRejection(error)) {
                        pendingStore.clearIfOrderNo(pendingOrderNo)
                        null
                    } else {
                        Result.failure(
                            UserFacingMessageException(
                                "你还有一笔微信订单在确认结果，请先到「我的订单」查看，请勿重复支付", error,
                            ),
                        )
                    }
                },
            )
    }

    private suspend fun queryOrderUntilSettled(
        outOrderNo: String,
        expectedToken: String,
        maxAttempts: Int,
    ): Result<WeChatPayVerification> {
        // Only 1 to 6 attempts are allowed; any other value throws IllegalArgumentException.
        require(maxAttempts in 1..6)

        repeat(maxAttempts) { attempt ->
            val result = runCatching { queryOrderWithToken(outOrderNo, expectedToken) }.getOrElse { return Result.failure(it) }
            if (!shouldRetryWeChatQuery(result.status, attempt, maxAttempts)) {
                return Result.success(result)
            }

            // The wait before the next attempt depends on the attempt index via
            // weChatQueryRetryDelayMillis.
            delay(weChatQueryRetryDelayMillis(attempt))
        }

        // Reached only if shouldRetryWeChatQuery asks for a retry on every attempt, including the
        // last; error then throws IllegalStateException.
        error("unreachable")
    }

    private suspend fun createOrder(
        body: kotlinx.serialization.json.JsonObject,
        expectedToken: String,
        expectedReservation: ReservationItem? = null,
        expectedCommerce: CommerceOrder? = null,
    ): Result<WeChatPayCreationResult> = runCatching {
        // The token is checked before and after creation, so a response received after an account
        // switch is discarded before any parsing or saving.
        requireCurrentToken(expectedToken)
        val response = ApiClient.service(appContext).weChatAppCreateOrder(body, ExplicitAuthToken(expectedToken))
        requireCurrentToken(expectedToken)
        response.dataOrThrow()
        val created = parseWeChatPayCreateResponse(response.data)
        // For commerce orders, benefit payments are bound to their order id before the
        // verification query, so later lookups of this outOrderNo can map back to the order.
        expectedCommerce?.let { order ->
            val outOrderNo = when (created) { is WeChatPayCreateResponse.Paid -> created.outOrderNo; is WeChatPayCreateResponse.Unpaid -> created.params.outOrderNo }
            if (isBenefitOrder(order.orderId)) benefitPayments.bind(outOrderNo, order.orderId)
            val verification = queryOrderWithToken(outOrderNo, expectedToken)
            requireCommercePaymentBinding(verification, order)
            requireCurrentToken(expectedToken)
        }
        // For reservations, the created payment must match both the reservation intent and the
        // reservation record before it is stored as pending.
        expectedReservation?.let { item ->
            val outOrderNo = when (created) { is WeChatPayCreateResponse.Paid -> created.outOrderNo; is WeChatPayCreateResponse.Unpaid -> created.params.outOrderNo }
            val verification = queryOrderWithToken(outOrderNo, expectedToken)
            requireReservationPaymentIntent(verification, item.productType(), item.applyId)
            requireReservationOrder(verification, item)
            requireCurrentToken(expectedToken)
        }
        // An unpaid order is saved as pending before Launch is returned; if saving fails the order
        // exists but is untracked, so the user is told not to pay again.
        if (created !is WeChatPayCreateResponse.Paid) {
            val params = (created as WeChatPayCreateResponse.Unpaid).params
            if (!pendingStore.save(params)) {
                throw UserFacingMessageException(
                    "订单已创建，但状态暂时没记录下来。请勿重复支付，稍后到「我的订单」查看。",
                )
            }
            try {
                requireCurrentToken(expectedToken)
            } catch (error: PaymentAccountChanged) {
                // Removes only the entry just saved, then rethrows so the account change still
                // surfaces.
                pendingStore.clearIfOrderNo(params.outOrderNo)
                throw error
            }
            return@runCatching WeChatPayCreationResult.Launch(params)
        }
        // An order reported as already paid is recorded before verification, so a crash or failure
        // during the query still leaves it traceable.
        if (!pendingStore.savePaidOrder(created.outOrderNo)) {
            throw UserFacingMessageException(
                "付款已成功，但订单状态暂时没记录下来。请勿重复支付，稍后到「我的订单」查看。",
            )
        }
        val verification = try {
            requireCurrentToken(expectedToken)
            queryOrderWithToken(created.outOrderNo, expectedToken)
        } catch (error: PaymentAccountChanged) {
            pendingStore.clearIfOrderNo(created.outOrderNo)
            throw error
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw UserFacingMessageException(
                "付款已成功，订单还在确认中。请勿重复支付，稍后到「我的订单」查看。",
                error,
            )
        }
        // The create response saying paid is not enough; the query must also report PAID.
        if (verification.status != WeChatPayOrderStatus.PAID) {
            throw UserFacingMessageException(
                "付款已成功，订单还在确认中。请勿重复支付，稍后到「我的订单」查看。",
            )
        }
        // The pending entry stays unless the verification says it may be cleared.
        if (verification.shouldClearPending()) {
            pendingStore.clearIfOrderNo(created.outOrderNo)
        }
        WeChatPayCreationResult.Verified(verification)
    }

    /**
     * payFail must not return normally, since the function has no String after it.
     */
    private fun requireAppToken(): String {
        val token = tokenStore.readToken()?.takeIf { it.startsWith("APP_") }
        if (token != null) return token
        payFail("请退出后重新登录，再试一次")
    }

    private fun requireCurrentToken(expectedToken: String) {
        // A signed-out store (null token) also counts as an account change.
        if (tokenStore.readToken() != expectedToken) throw PaymentAccountChanged()
    }

    /**
     * The when is exhaustive over WeChatPayOrderStatus, so adding a status fails compilation until
     * it gets a hint here.
     */
    private fun closeHint(status: WeChatPayOrderStatus): String =
        when (status) {
            WeChatPayOrderStatus.PAID -> "订单已支付，无需取消"
            WeChatPayOrderStatus.CLOSED -> "订单已关闭"
            WeChatPayOrderStatus.UNPAID -> "订单状态还没确认，请稍后刷新"
            WeChatPayOrderStatus.REVIEW_REQUIRED -> "这笔订单正在人工确认，暂时不能取消"
            WeChatPayOrderStatus.REFUNDED -> "订单已退款"
            WeChatPayOrderStatus.UNKNOWN -> "订单状态还没确认，暂时不能取消，请稍后刷新"
        }

    private fun callbackMessage(
        callback: WeChatSdkCallback,
        result: WeChatPayVerification,
    ): String {
        // Only the combination of UNPAID and callback code -2 gets its own text; every other case
        // uses the verification's message.
        if (result.status == WeChatPayOrderStatus.UNPAID && callback.code == -2) {
            return "已取消支付，可稍后重试"
        }
        return result.userVisibleMessage()
    }

}

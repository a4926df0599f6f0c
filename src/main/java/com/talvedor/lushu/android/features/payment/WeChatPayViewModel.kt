/*
 * Runs WeChat Pay checkout for route, membership, reservation, commerce and benefit orders, and
 * turns repository results into one-shot UI events. Purchase entry points go through create, or
 * straight to createAfterConsent for membership. That method sets isCreatingOrder, runs the
 * repository action in viewModelScope, and then emits Verified, emits Launch, or stores a pending
 * confirmation in prepared or preparedCommerce and asks the UI to confirm. The two confirm methods
 * re-query the order and launch payment only if nothing changed. The login token is captured as
 * the owner before each async step and re-read afterwards, so results for a switched account are
 * dropped.
 */
package com.talvedor.lushu.android.features.payment

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.UserFacingMessageException
import com.talvedor.lushu.android.core.network.userVisibleMessage
import com.talvedor.lushu.android.features.commerce.commerceRequire
import com.talvedor.lushu.android.features.terms.PurchaseConsentGate
import com.talvedor.lushu.android.features.terms.ResourceTerms
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class WeChatPayViewModel(application: Application) : AndroidViewModel(application) {
    internal val repository = WeChatPayRepository(application)
    internal val tokenStore = TokenStore.shared(application)
    /**
     * Each recordLaunch and recordVerification call below ties an outOrderNo to the owner token;
     * the two delegating methods takeLaunchToken and canShowVerification read these records back.
     */
    internal val eventOwners = PaymentEventOwners(tokenStore::readToken)
    /**
     * One extra buffer slot lets emit return without waiting for a slow collector; events are not
     * replayed, so an event emitted while nothing is collecting is lost.
     */
    internal val _events = MutableSharedFlow<WeChatPayUiEvent>(extraBufferCapacity = 1)
    val events: SharedFlow<WeChatPayUiEvent> = _events.asSharedFlow()
    /**
     * Acts as a single in-flight lock: every create and confirm path returns early while it is
     * true and clears it in finally.
     */
    private val _isCreatingOrder = MutableStateFlow(false)
    val isCreatingOrder: StateFlow<Boolean> = _isCreatingOrder
    /**
     * Starts at 0, so the first resume check passes the 5-second gap for any real clock value.
     */
    private var lastRecheckAtMs = 0L
    private var rechecking = false
    /**
     * Pending reservation confirmation, paired with the token that prepared it;
     * confirmReservationPayment requires both halves to match and clears it before launching.
     */
    private var prepared: Pair<String, ReservationPaymentConfirmation>? = null
    /**
     * Commerce counterpart of prepared; it is read through commerceConfirmationForCurrentSession
     * and consumed by confirmCommercePayment.
     */
    private var preparedCommerce: Pair<String, CommercePaymentConfirmation>? = null
    internal val purchaseConsent = PurchaseConsentGate(tokenStore::readToken)

    init {
        viewModelScope.launch {
            // Forwards each callback from the shared callback center to VerificationCollector for
            // as long as viewModelScope lives.
            WeChatPayCallbackCenter.callbacks.collect(VerificationCollector(this@WeChatPayViewModel))
        }
        // 创建时回查一次待支付订单，仅在登录账号未变时发出核验结果。
        viewModelScope.launch {
            // The token is captured before the network call and compared after it, so a
            // verification is not emitted for an account that signed out or switched.
            val owner = tokenStore.readToken() ?: return@launch
            // An UNPAID order whose benefitV2 is exactly false counts as nothing to report; an
            // UNPAID order with benefitV2 null or true is still emitted.
            val verification = repository.recheckPending()
                ?.takeUnless { it.status == WeChatPayOrderStatus.UNPAID && it.benefitV2 == false }
                ?: return@launch
            if (tokenStore.readToken() != owner) return@launch
            eventOwners.recordVerification(verification.outOrderNo, owner)
            _events.emit(WeChatPayUiEvent.Verified(verification))
        }
    }

    /**
     * 宿主回前台时回查待支付订单；下单或回查进行中、或距上次回查不足 5 秒时不触发。
     */
    fun recheckOnResume(nowMs: Long = System.currentTimeMillis()) {
        // Example: if the last recheck was at 10_000 ms, a resume at 14_000 ms gives 4_000 < 5_000
        // and returns, while one at 15_000 ms proceeds.
        if (_isCreatingOrder.value || rechecking || nowMs - lastRecheckAtMs < 5_000L) return
        val owner = tokenStore.readToken() ?: return
        // Both fields are set before launching, so a second resume arriving before the coroutine
        // runs is rejected; the timestamp advances even if the recheck later fails.
        rechecking = true
        lastRecheckAtMs = nowMs
        viewModelScope.launch {
            try {
                // Unlike the recheck in init, this call passes the owner token to recheckPending;
                // it uses the same UNPAID and benefitV2 == false filter.
                val verification = repository.recheckPending(owner) ?: return@launch
                if (verification.status == WeChatPayOrderStatus.UNPAID && verification.benefitV2 == false) return@launch
                if (tokenStore.readToken() == owner) {
                    eventOwners.recordVerification(verification.outOrderNo, owner)
                    _events.emit(WeChatPayUiEvent.Verified(verification))
                }
            } finally {
                // Reset in finally so a failed or cancelled recheck does not block later resumes.
                rechecking = false
            }
        }
    }

    /**
     * Thin delegations to the per-order owner records kept by eventOwners.
     */
    fun takeLaunchToken(outOrderNo: String): String? = eventOwners.takeLaunchToken(outOrderNo)
    fun canShowVerification(outOrderNo: String): Boolean = eventOwners.canShowVerification(outOrderNo)

    fun purchaseRoute(routeId: Int) {
        if (ResourceTerms.preview) return
        // digitalContent = true is passed to purchaseConsent.begin, and confirmReservation stays
        // false, so a Launch result is emitted without re-querying the order.
        create(digitalContent = true) { repository.createRouteOrder(routeId) }
    }

    /**
     * 会员购买：仅在 MEMBERSHIP_PURCHASE_BUTTON 节点有明确点击同意后才创建订单，
     * 且创建时登录账号须与点击时一致。
     */
    fun purchaseMembership() {
        if (ResourceTerms.preview || _isCreatingOrder.value) return
        val owner = tokenStore.readToken() ?: return
        // Membership skips create and purchaseConsent.begin; the order is created only from the
        // explicit-click callback for this node.
        purchaseConsent.confirmExplicitClick("MEMBERSHIP_PURCHASE_BUTTON", owner) {
            val click = purchaseConsent.lastClick ?: return@confirmExplicitClick
            // The recorded click must carry the expected terms version and node and a positive
            // timestamp; otherwise the callback returns quietly and no order is created.
            if (click.version != "V2026.11" || click.node != "MEMBERSHIP_PURCHASE_BUTTON" || click.clickedAtMillis <= 0) return@confirmExplicitClick
            // expectedAccount = owner makes createAfterConsent stop if the token changed between
            // the click and the callback.
            createAfterConsent(
                confirmReservation = false,
                expectedReservation = null,
                expectedCommerceId = null,
                expectedWeChatOrderNo = null,
                expectedAccount = owner,
            ) { repository.createMembershipOrder() }
        }
    }

    fun continuePayment(outOrderNo: String) {
        // expectedWeChatOrderNo is compared only when the re-queried order turns out to be a
        // commerce payment.
        create(
            confirmReservation = true,
            expectedWeChatOrderNo = outOrderNo,
        ) { repository.continueOrder(outOrderNo) }
    }

    fun purchaseReservation(productType: String, applyId: String) {
        // The (productType, applyId) pair is checked against the created or re-queried order by
        // requireReservationPaymentIntent.
        create(confirmReservation = true, expectedReservation = productType to applyId) {
            repository.createReservationOrder(productType, applyId)
        }
    }

    internal fun purchaseCommerceOrder(orderId: String) {
        // expectedCommerceId requires the verified order to have product type "04" and a productId
        // equal to orderId.
        create(
            confirmReservation = true,
            expectedCommerceId = orderId,
        ) { repository.createCommerceOrder(orderId) }
    }

    internal fun purchaseBenefitOrder(orderId: String) {
        create(
            confirmReservation = true,
            expectedCommerceId = orderId,
        ) {
            // rememberBenefitOrder runs before creation; createAfterConsent later asks
            // repository.isBenefitOrder to decide whether to launch at once instead of asking for
            // a commerce confirmation.
            repository.rememberBenefitOrder(orderId)
            repository.createCommerceOrder(orderId)
        }
    }

    internal fun commerceConfirmationForCurrentSession(): CommercePaymentConfirmation? {
        val pending = preparedCommerce ?: return null
        // Returns null when the confirmation was prepared under a different token, so one account
        // never sees another's pending payment.
        if (pending.first != tokenStore.readToken()) return null
        return pending.second
    }

    internal fun dismissCommerceConfirmation() { preparedCommerce = null }

    internal fun confirmCommercePayment(confirmation: CommercePaymentConfirmation) {
        val pending = preparedCommerce ?: return
        val owner = tokenStore.readToken() ?: return
        // The passed confirmation must equal the stored one, and the stored one is cleared before
        // launching, so a double tap cannot confirm twice.
        if (pending.first != owner || pending.second != confirmation || _isCreatingOrder.value) return
        preparedCommerce = null
        _isCreatingOrder.value = true
        viewModelScope.launch {
            try {
                // Re-queries with the owner token and reloads the commerce order, so the launch
                // decision uses current server state rather than the snapshot the user confirmed.
                val verification = repository.queryOrder(confirmation.params.outOrderNo, owner).getOrThrow()
                val currentOrder = repository.commerceOrder(confirmation.order.orderId)
                requireCommercePaymentBinding(verification, currentOrder)
                // Launch needs a payable order, UNPAID status, an unchanged revision and an
                // unchanged verification; otherwise commerceRequire fails with the refresh
                // message, which the catch below reports.
                commerceRequire(
                    currentOrder.canPay && verification.status == WeChatPayOrderStatus.UNPAID &&
                        currentOrder.revision == confirmation.order.revision &&
                        reservationConfirmationUnchanged(confirmation.verification, verification),
                    "订单状态有变化，请刷新后重新确认",
                )
                if (tokenStore.readToken() == owner) {
                    eventOwners.recordLaunch(confirmation.params.outOrderNo, owner)
                    _events.emit(WeChatPayUiEvent.Launch(confirmation.params))
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine stops properly; without this, the
                // Exception catch below would swallow it.
                throw error
            } catch (error: Exception) {
                // Errors for an account that is no longer signed in are dropped rather than shown.
                if (tokenStore.readToken() == owner) _events.emit(
                    WeChatPayUiEvent.Message(
                        error.userVisibleMessage("支付结果还在确认中，请勿重复支付；稍后重新打开 App 或到「我的订单」查看"),
                        isError = true,
                    ),
                )
            } finally { _isCreatingOrder.value = false }
        }
    }

    fun dismissReservationConfirmation() { prepared = null }

    fun confirmReservationPayment(confirmation: ReservationPaymentConfirmation) {
        val pending = prepared ?: return
        val owner = tokenStore.readToken() ?: return
        // Same guards as the commerce path: a matching owner and confirmation, and no order in
        // flight.
        if (pending.first != owner || pending.second != confirmation || _isCreatingOrder.value) return
        prepared = null
        _isCreatingOrder.value = true
        viewModelScope.launch {
            try {
                // 付款前重新核验订单与预约仍一致。
                val verification = repository.queryOrder(confirmation.params.outOrderNo).getOrThrow()
                val current = repository.reservation(verification.productType.orEmpty(), verification.productId.orEmpty())
                requireReservationOrder(verification, current)
                // Fails if the verification differs from what the user confirmed, or if the
                // reservation no longer allows payment.
                if (
                    !reservationConfirmationUnchanged(confirmation.verification, verification) ||
                    !reservationPaymentAllowed(current)
                ) throw UserFacingMessageException("订单状态有变化，请刷新本人预约后再确认")
                if (tokenStore.readToken() == owner) {
                    eventOwners.recordLaunch(confirmation.params.outOrderNo, owner)
                    _events.emit(WeChatPayUiEvent.Launch(confirmation.params))
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (tokenStore.readToken() == owner) {
                    _events.emit(
                        WeChatPayUiEvent.Message(
                            error.userVisibleMessage("支付结果还在确认中，请勿重复支付；稍后重新打开 App 或到「我的订单」查看"),
                            isError = true,
                        ),
                    )
                }
            } finally {
                _isCreatingOrder.value = false
            }
        }
    }

    /**
     * Shared entry for consent-gated purchases: returns while an order is in flight or in preview,
     * and otherwise continues only from the purchaseConsent.begin callback.
     */
    private fun create(
        digitalContent: Boolean = false,
        confirmReservation: Boolean = false,
        expectedReservation: Pair<String, String>? = null,
        expectedCommerceId: String? = null,
        expectedWeChatOrderNo: String? = null,
        action: suspend () -> Result<WeChatPayCreationResult>,
    ) {
        if (_isCreatingOrder.value || ResourceTerms.preview) return
        purchaseConsent.begin(digitalContent) {
            createAfterConsent(confirmReservation, expectedReservation, expectedCommerceId, expectedWeChatOrderNo, action = action)
        }
    }

    private fun createAfterConsent(
        confirmReservation: Boolean,
        expectedReservation: Pair<String, String>?,
        expectedCommerceId: String?,
        expectedWeChatOrderNo: String?,
        expectedAccount: String? = null,
        action: suspend () -> Result<WeChatPayCreationResult>,
    ) {
        // Checked again here because consent may complete after another order has started.
        if (_isCreatingOrder.value) return
        val owner = tokenStore.readToken() ?: return
        // Only the membership path passes expectedAccount; the other callers leave it null and
        // skip this check.
        if (expectedAccount != null && expectedAccount != owner) return
        // Set synchronously before launching, so a tap that arrives before the coroutine starts is
        // rejected.
        _isCreatingOrder.value = true
        viewModelScope.launch {
            try {
                // The token is checked before and after the suspending action; on a change the
                // result is discarded silently, with no message.
                if (tokenStore.readToken() != owner) return@launch
                val outcome = action()
                if (tokenStore.readToken() != owner) return@launch
                outcome.fold(
                    onSuccess = { result ->
                        when (result) {
                            is WeChatPayCreationResult.Verified -> {
                                // A Verified result is shown only if the created order matches the
                                // requested reservation or commerce order; a mismatch throws into
                                // the catch below.
                                expectedReservation?.let {
                                    requireReservationPaymentIntent(result.result, it.first, it.second)
                                }
                                expectedCommerceId?.let { orderId ->
                                    commerceRequire(
                                        result.result.productType == "04" &&
                                            result.result.productId == orderId,
                                    )
                                }
                                eventOwners.recordVerification(result.result.outOrderNo, owner)
                                _events.emit(WeChatPayUiEvent.Verified(result.result))
                            }
                            is WeChatPayCreationResult.Launch -> {
                                // Without confirmReservation (route and membership purchases),
                                // payment launches at once.
                                if (!confirmReservation) {
                                    eventOwners.recordLaunch(result.params.outOrderNo, owner)
                                    _events.emit(WeChatPayUiEvent.Launch(result.params))
                                    return@fold
                                }
                                // Otherwise the new order is re-queried; getOrThrow sends a query
                                // failure to the catch below.
                                val verification = repository.queryOrder(result.params.outOrderNo).getOrThrow()
                                expectedReservation?.let {
                                    requireReservationPaymentIntent(verification, it.first, it.second)
                                }
                                expectedCommerceId?.let { orderId ->
                                    commerceRequire(
                                        verification.productType == "04" &&
                                            verification.productId == orderId,
                                    )
                                }
                                // Commerce payments: check the continued order number, reload the
                                // order, and require binding plus a payable UNPAID state.
                                if (verification.isCommercePayment()) {
                                    expectedWeChatOrderNo?.let {
                                        commerceRequire(verification.outOrderNo == it)
                                    }
                                    val order = repository.commerceOrder(verification.productId!!)
                                    requireCommercePaymentBinding(verification, order)
                                    commerceRequire(
                                        order.canPay &&
                                            verification.status == WeChatPayOrderStatus.UNPAID,
                                        "订单状态有变化，请刷新后确认",
                                    )
                                    // return@launch inside the inline fold leaves the coroutine,
                                    // and finally still clears the in-flight flag.
                                    if (tokenStore.readToken() != owner) return@launch
                                    // Benefit orders skip the second confirmation and launch
                                    // immediately.
                                    if (repository.isBenefitOrder(order.orderId)) {
                                        eventOwners.recordLaunch(result.params.outOrderNo, owner)
                                        _events.emit(WeChatPayUiEvent.Launch(result.params))
                                        return@fold
                                    }
                                    val commerceConfirmation = CommercePaymentConfirmation(
                                        params = result.params,
                                        verification = verification,
                                        order = order,
                                    )
                                    // Other commerce orders are stored with their owner and the UI
                                    // is asked to confirm; confirmCommercePayment finishes the
                                    // flow.
                                    preparedCommerce = owner to commerceConfirmation
                                    _events.emit(WeChatPayUiEvent.ConfirmCommerce)
                                    return@fold
                                }
                                // 非预约订单只在旧合同允许时直接拉起支付。
                                if (verification.productType !in reservationProductTypes) {
                                    // When legacyContinuationCanLaunch returns false, the flow
                                    // ends with the do-not-pay-twice message instead of launching.
                                    if (!legacyContinuationCanLaunch(verification)) {
                                        throw UserFacingMessageException("支付结果还在确认中，请勿重复支付；稍后重新打开 App 或到「我的订单」查看")
                                    }
                                    eventOwners.recordLaunch(result.params.outOrderNo, owner)
                                    _events.emit(WeChatPayUiEvent.Launch(result.params))
                                    return@fold
                                }
                                // 预约订单需核验本人预约后，交由用户再次确认。
                                val current = repository.reservation(
                                    verification.productType!!,
                                    verification.productId.orEmpty(),
                                )
                                // The order must match the caller's own reservation, the
                                // reservation must allow payment, and the order must still be
                                // UNPAID.
                                requireReservationOrder(verification, current)
                                if (
                                    !reservationPaymentAllowed(current) ||
                                    verification.status != WeChatPayOrderStatus.UNPAID
                                ) throw UserFacingMessageException(
                                    "支付结果还在确认中，请勿重复支付；稍后重新打开 App 或到「我的订单」查看",
                                )
                                if (tokenStore.readToken() != owner) return@launch
                                // Stored with its owner so that confirmReservationPayment accepts
                                // only this confirmation, and only under the same token.
                                prepared = owner to ReservationPaymentConfirmation(result.params, verification, current.title)
                                _events.emit(WeChatPayUiEvent.ConfirmReservation(prepared!!.second))
                            }
                        }
                    },
                    onFailure = { if (it !is PaymentAccountChanged) _events.emit(WeChatPayUiEvent.Message(it.userVisibleMessage("微信支付暂不可用"), true)) },
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // 校验或查询失败不向外抛出（取消除外），账号未变时统一提示。
                if (tokenStore.readToken() == owner) _events.emit(
                    WeChatPayUiEvent.Message(
                        error.userVisibleMessage("支付结果还在确认中，请勿重复支付；稍后重新打开 App 或到「我的订单」查看"),
                        isError = true,
                    ),
                )
            } finally {
                // Cleared on every path, including early return@launch, failure and cancellation.
                _isCreatingOrder.value = false
            }
        }
    }
}

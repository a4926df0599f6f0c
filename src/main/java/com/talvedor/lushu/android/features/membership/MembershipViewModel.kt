/*
 * Drives the membership screen: it loads the product, price, buyer count and route summary, checks
 * the signed-in account's membership, and redeems exchange codes, publishing everything through
 * one immutable UiState held in a StateFlow. bindSession must run before the account-specific
 * calls, because it records the session's identity and token, bumps an account epoch and resets
 * the account fields. Each later call captures that token and epoch and drops its result once
 * either changes or the token store stops returning the same token. A membership redemption is
 * applied locally at once and then confirmed against the server profile, and a request counter
 * lets only the newest membership check write its result.
 */
package com.talvedor.lushu.android.features.membership

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.auth.MembershipStatus
import com.talvedor.lushu.android.core.auth.MembershipStatusMapper
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.JsonUtils
import com.talvedor.lushu.android.core.network.userVisibleMessage
import com.talvedor.lushu.android.features.home.RouteSummary
import com.talvedor.lushu.android.features.terms.ResourceTerms
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * readToken is called again at every account check, so it must return the token currently stored,
 * not one captured once.
 */
class MembershipViewModel(
    application: Application,
    private val accountSource: MembershipAccountSource,
    private val readToken: () -> String?
) : AndroidViewModel(application) {
    /**
     * Wires the API-backed account source and the shared TokenStore for normal use.
     */
    constructor(application: Application) : this(
        application = application,
        accountSource = ApiMembershipAccountSource(application),
        readToken = { TokenStore.shared(application).readToken() }
    )

    /**
     * Fields default to empty, false or null, except productTitle, whose fixed default stays until
     * a loaded product supplies a title.
     */
    data class UiState(
        val cardCode: String = "",
        val redemptionTermsVersion: String? = null,
        val productTitle: String = "永久会员",
        val priceText: String? = null,
        val productSubtitle: String = "",
        val purchaseNotes: String = "",
        val routeSummary: RouteSummary? = null,
        val recentBuyCount: Int = 0,
        val isLoadingProduct: Boolean = false,
        val productLoadFailed: Boolean = false,
        val productLoadMessage: String? = null,
        val isCheckingMembership: Boolean = false,
        val membershipCheckFailed: Boolean = false,
        val membershipActive: Boolean = false,
        val membershipLimited: Boolean = false,
        val membershipEndDateText: String = "",
        val membershipSinceDateText: String = "",
        val isExchanging: Boolean = false,
        val exchangeSucceeded: Boolean = false,
        val redemptionOutcome: MembershipRedemptionOutcome? = null,
        val message: String? = null,
        val redemptionNotice: String? = null
    )

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState
    /**
     * boundIdentity and boundToken hold the session last bound; accountEpoch grows on every real
     * rebind so coroutines started earlier see a mismatch; membershipRequestId grows on each
     * membership check, rebind and membership redemption, so only the newest check may write.
     */
    private var boundIdentity: Long? = null
    private var boundToken: String? = null
    private var accountEpoch = 0L
    private var membershipRequestId = 0L

    /**
     * A null or blank token counts as signed out. With identity 7 and token "a" bound, calling
     * again with 7 while the store still reads "a" changes nothing, so the typed code survives; if
     * the store now reads "b", the epoch rises and the code, the terms acceptance, the membership
     * fields and any messages are reset. Product fields are kept because they do not depend on the
     * account.
     */
    fun bindSession(sessionIdentity: Long, isSignedIn: Boolean) {
        val resolvedToken = if (isSignedIn) readToken().takeIf { !it.isNullOrBlank() } else null
        if (
            boundIdentity == sessionIdentity &&
            boundToken == resolvedToken
        ) return
        boundIdentity = sessionIdentity
        boundToken = resolvedToken
        accountEpoch += 1
        // Invalidates a membership check already in flight, so its answer for the old account is
        // discarded.
        membershipRequestId += 1
        _uiState.value = _uiState.value.copy(
            cardCode = "",
            redemptionTermsVersion = null,
            isCheckingMembership = false,
            membershipCheckFailed = false,
            membershipActive = false,
            membershipLimited = false,
            membershipEndDateText = "",
            membershipSinceDateText = "",
            isExchanging = false,
            exchangeSucceeded = false,
            redemptionOutcome = null,
            message = null,
            redemptionNotice = null
        )
    }

    /**
     * True only when no rebind happened since the epoch was captured, the bound token is unchanged
     * and the store still returns it, which also catches a sign-out or switch that bindSession has
     * not seen yet.
     */
    private fun accountIsCurrent(epoch: Long, token: String): Boolean =
        accountEpoch == epoch &&
            boundToken == token &&
            readToken() == token

    fun loadMembership(isSignedIn: Boolean) {
        // The request id is taken before any early return, so even a signed-out or failed call
        // makes an earlier in-flight check stale.
        val requestId = ++membershipRequestId
        if (!isSignedIn) {
            _uiState.value = _uiState.value.copy(
                isCheckingMembership = false,
                membershipCheckFailed = false,
                membershipActive = false,
                membershipLimited = false,
                membershipEndDateText = "",
                membershipSinceDateText = ""
            )
            return
        }
        // The token must match both the bound token and the stored one; if the store changed
        // without a rebind, the check is marked failed instead of querying with an old token.
        val token = boundToken?.takeIf { it == readToken() }
        if (token == null) {
            _uiState.value = _uiState.value.copy(isCheckingMembership = false, membershipCheckFailed = true)
            return
        }
        val epoch = accountEpoch
        _uiState.value = _uiState.value.copy(isCheckingMembership = true, membershipCheckFailed = false)
        viewModelScope.launch {
            // Checked again inside the coroutine because it may start after the account has
            // changed.
            if (!accountIsCurrent(epoch, token)) return@launch
            // A non-success response becomes a failure carrying its displayMessage, and a mapping
            // error counts as a failure too.
            val loaded = runCatching {
                val response = accountSource.profile(token)
                if (!response.isSuccess) throw IllegalStateException(response.displayMessage)
                MembershipStatusMapper.from(response.data)
            }
            // A newer loadMembership, a rebind or a membership redemption makes this result stale,
            // so it is dropped.
            if (requestId != membershipRequestId || !accountIsCurrent(epoch, token)) return@launch
            _uiState.value = if (loaded.isSuccess) {
                membershipStateWithStatus(_uiState.value, loaded.getOrThrow()).copy(isCheckingMembership = false)
            } else {
                _uiState.value.copy(isCheckingMembership = false, membershipCheckFailed = true)
            }
        }
    }

    fun loadProduct() {
        // Calls made while a load is running are ignored.
        if (_uiState.value.isLoadingProduct) return
        _uiState.value = _uiState.value.copy(
            isLoadingProduct = true,
            productLoadFailed = false,
            productLoadMessage = null
        )
        viewModelScope.launch {
            val service = ApiClient.service(getApplication())
            // The three requests run concurrently and each exception is turned into null by
            // getOrNull, so one failing request does not stop the others.
            val productDeferred = async { runCatching { service.svipInfo() } }
            val countDeferred = async { runCatching { service.recentSvipBuyCount() } }
            val summaryDeferred = async { runCatching { service.routesSummary() } }
            val productResponse = productDeferred.await().getOrNull()
            val countResponse = countDeferred.await().getOrNull()
            val summaryResponse = summaryDeferred.await().getOrNull()
            val payload = productResponse?.takeIf { it.isSuccess }?.data
            val product = payload?.let(::membershipProductContent)
            // Success is judged by the price alone: a product with a title but no price still
            // counts as failed.
            val hasPrice = productResponse?.isSuccess == true && product?.priceText != null
            // Each text field keeps its previous value when the new response lacks it, so a failed
            // reload does not blank a product shown earlier; recentBuyCount instead falls back to
            // 0, and a negative count such as -3 is clamped to 0.
            _uiState.value = _uiState.value.copy(
                productTitle = product?.title?.let { ResourceTerms.permanentWording(it) } ?: _uiState.value.productTitle,
                priceText = product?.priceText ?: _uiState.value.priceText,
                productSubtitle = product?.subtitle?.let { ResourceTerms.permanentWording(it) }
                    ?: _uiState.value.productSubtitle,
                purchaseNotes = product?.purchaseNotes?.let { ResourceTerms.permanentWording(it) }
                    ?: _uiState.value.purchaseNotes,
                routeSummary = summaryResponse?.takeIf { it.isSuccess }?.data?.let { RouteSummary.from(it) }
                    ?: _uiState.value.routeSummary,
                recentBuyCount = countResponse?.takeIf { it.isSuccess }?.data
                    ?.let { JsonUtils.int(it, "count") }
                    ?.coerceAtLeast(0)
                    ?: 0,
                isLoadingProduct = false,
                productLoadFailed = !hasPrice,
                productLoadMessage = when {
                    hasPrice -> null
                    // A successful response without a price gets a fixed retry text, a failed
                    // response shows its own displayMessage with a retry suffix, and a request
                    // that threw gets a general retry text.
                    productResponse?.isSuccess == true -> "会员价格暂时没加载出来，点击重试"
                    productResponse != null -> productResponse.displayMessage + "，点击重试"
                    else -> "会员权益加载失败，点击重试"
                }
            )
        }
    }

    fun updateCardCode(value: String) {
        // After an account change the input is not accepted; the code is cleared and the
        // account-changed message shown.
        if (boundToken == null || readToken() != boundToken) {
            _uiState.value = _uiState.value.copy(cardCode = "", message = "账号有变化，请返回后重新打开会员页。")
            return
        }
        _uiState.value = _uiState.value.copy(
            cardCode = normalizeExchangeCode(value),
            redemptionTermsVersion = _uiState.value.redemptionTermsVersion.takeIf {
                // Reads the previous cardCode, since the new state is not yet assigned; typing
                // "ab-12" when "AB12" is stored keeps the terms acceptance, while any real change
                // to the code drops it.
                normalizeExchangeCode(value) == _uiState.value.cardCode
            },
            exchangeSucceeded = false,
            redemptionOutcome = null,
            message = null,
            redemptionNotice = null
        )
    }

    /**
     * Clears the terms acceptance so each redemption attempt must be accepted again; ignored while
     * an exchange is running.
     */
    fun beginRedemption() {
        if (!_uiState.value.isExchanging) {
            _uiState.value = _uiState.value.copy(redemptionTermsVersion = null)
        }
    }

    fun acceptRedemptionTerms(accepted: Boolean) {
        if (_uiState.value.isExchanging) return
        val currentAccount = boundToken?.takeIf { it == readToken() }
        // The fixed version string is set only when accepted and the bound token still matches the
        // store; declining or an account change leaves null, withdrawing acceptance.
        _uiState.value = _uiState.value.copy(
            redemptionTermsVersion = currentAccount
                ?.takeIf { accepted }
                ?.let { "V2026.11" }
        )
    }

    fun exchange() {
        // Checks run in order: account, non-empty code, terms version, then in-progress; each of
        // the first three sets its own message.
        val token = boundToken?.takeIf { it == readToken() } ?: run {
            _uiState.value = _uiState.value.copy(cardCode = "", message = "账号有变化，请返回后重新打开会员页。")
            return
        }
        val cardCode = _uiState.value.cardCode
        if (cardCode.isEmpty()) {
            _uiState.value = _uiState.value.copy(exchangeSucceeded = false, message = "请输入有效兑换码")
            return
        }
        // Only the exact string written by acceptRedemptionTerms passes.
        if (_uiState.value.redemptionTermsVersion != "V2026.11") {
            _uiState.value = _uiState.value.copy(message = "请先阅读并同意《用户服务协议》《隐私政策》")
            return
        }
        if (_uiState.value.isExchanging) return
        val epoch = accountEpoch
        // Acceptance is cleared when the exchange starts, so a retry needs it again.
        _uiState.value = _uiState.value.copy(
            redemptionTermsVersion = null,
            isExchanging = true,
            exchangeSucceeded = false,
            redemptionOutcome = null,
            message = null,
            redemptionNotice = null
        )
        viewModelScope.launch {
            if (!accountIsCurrent(epoch, token)) return@launch
            val redeemed = runCatching {
                // dataOrThrow turns a failed response into an exception; the mapper may return
                // null.
                MembershipRedemptionMapper.outcome(accountSource.redeem(cardCode, token).dataOrThrow())
            }
            if (!accountIsCurrent(epoch, token)) return@launch
            val outcome = redeemed.getOrNull()
            val failure = redeemed.exceptionOrNull()
            _uiState.value = when {
                // On failure the code is kept so the user can retry.
                failure != null -> _uiState.value.copy(
                    isExchanging = false,
                    exchangeSucceeded = false,
                    redemptionOutcome = null,
                    message = normalizeRedemptionWording(failure.userVisibleMessage("兑换失败，请稍后重试"))
                )
                // A null outcome is still a success: the code is cleared and a notice shown, but
                // exchangeSucceeded stays false.
                outcome == null -> _uiState.value.copy(
                    cardCode = "",
                    isExchanging = false,
                    exchangeSucceeded = false,
                    redemptionOutcome = null,
                    message = null,
                    redemptionNotice = "兑换已成功，权益已到账。可以到「我的」里查看。"
                )
                else -> {
                    val membershipChanged = outcome is MembershipRedemptionOutcome.Membership
                    // Bumping the request id stops an in-flight loadMembership from overwriting
                    // the new local status with a pre-redemption one; other outcomes leave the
                    // check state as it was.
                    if (membershipChanged) membershipRequestId += 1
                    membershipStateAfterRedemption(
                        current = _uiState.value,
                        outcome = outcome
                    ).copy(
                        cardCode = "",
                        isCheckingMembership = if (membershipChanged) false else _uiState.value.isCheckingMembership,
                        membershipCheckFailed = if (membershipChanged) false else _uiState.value.membershipCheckFailed,
                        isExchanging = false,
                        exchangeSucceeded = true,
                        redemptionOutcome = outcome,
                        message = if (outcome.alreadyRedeemed) {
                            "该兑换码已兑换，权益已为你保留"
                        } else {
                            "兑换成功"
                        }
                    )
                }
            }
            // Confirmation runs for membership and null outcomes. For a new membership an inactive
            // server answer may not undo the local activation; for an already redeemed code or a
            // null outcome the server status replaces it.
            if (redeemed.isSuccess && (outcome is MembershipRedemptionOutcome.Membership || outcome == null)) {
                confirmMembershipFromServer(
                    epoch = epoch,
                    token = token,
                    keepLocalWhenServerInactive = outcome is MembershipRedemptionOutcome.Membership && !outcome.alreadyRedeemed
                )
            }
        }
    }

    /**
     * Takes its own request id; cancellation is rethrown so the coroutine still stops, while any
     * other error leaves the local state unchanged.
     */
    private suspend fun confirmMembershipFromServer(
        epoch: Long,
        token: String,
        keepLocalWhenServerInactive: Boolean
    ) {
        val requestId = ++membershipRequestId
        val status = try {
            MembershipStatusMapper.from(accountSource.profile(token).dataOrThrow())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return
        }
        // Responses for an older request or another account are dropped.
        if (requestId != membershipRequestId || !accountIsCurrent(epoch, token)) return
        // A newly redeemed membership that the server does not yet report as effective stays
        // active locally; an effective server status replaces the local dates.
        if (status.isEffective || !keepLocalWhenServerInactive) {
            _uiState.value = membershipStateWithStatus(_uiState.value, status)
        }
    }

    /**
     * Clears the one-shot redemption results once shown, leaving the code and terms acceptance
     * alone.
     */
    fun consumeExchangeSuccess() {
        _uiState.value = _uiState.value.copy(
            exchangeSucceeded = false,
            redemptionOutcome = null,
            message = null,
            redemptionNotice = null
        )
    }
}

/** Copies a profile's membership status into the screen state; the check no longer counts as failed. */
private fun membershipStateWithStatus(state: MembershipViewModel.UiState, status: MembershipStatus) = state.copy(
    membershipCheckFailed = false,
    membershipActive = status.isEffective,
    membershipLimited = status.isLimited,
    membershipEndDateText = status.endDateText,
    membershipSinceDateText = status.sinceDateText,
)

/** A redeemed membership takes effect at once; a route redemption leaves the membership alone. */
private fun membershipStateAfterRedemption(current: MembershipViewModel.UiState, outcome: MembershipRedemptionOutcome) =
    if (outcome !is MembershipRedemptionOutcome.Membership) current else {
        // A permanent membership has no end date and shows its start date; any other is limited
        // and shows its end date.
        val permanent = outcome.isPermanentMembershipRedemption
        current.copy(
            membershipActive = true,
            membershipLimited = !permanent,
            membershipEndDateText = if (permanent) "" else redemptionDateOnly(outcome.entitlementEndAt),
            membershipSinceDateText = if (permanent) redemptionDateOnly(outcome.entitlementStartAt) else "",
        )
    }

/** Codes are compared without spaces or dashes and in upper case. */
private fun normalizeExchangeCode(value: String): String = value.filter { it.isLetterOrDigit() }.uppercase()

package com.talvedor.lushu.android.features.benefits

import com.talvedor.lushu.android.features.commerce.CommerceAction
import com.talvedor.lushu.android.features.commerce.CommerceAddress
import com.talvedor.lushu.android.features.payment.WeChatPayVerification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Holds the benefit screens' state: catalog, product detail with its claim or purchase form,
 * records, one claim or order and the payment result. Only the most recent launch may change the
 * loading flags and report its failure (runLaunch).
 */
class BenefitController(
    repository: BenefitGateway,
    internal val operations: () -> BenefitOperations,
    private val scope: CoroutineScope,
) {
    internal val gateway = repository
    private val _state = MutableStateFlow(BenefitUiState())
    val state: StateFlow<BenefitUiState> = _state
    internal var generation = 0
    /** The full body of the last submit, kept in memory only, so a retry resends it unchanged. */
    internal var originalBody: JsonObject? = null
    private var job: Job? = null
    private var screens = 0

    val signedIn: Boolean get() = gateway.signedIn

    /** Writes are dropped once the account changed, so nothing read for it reaches another. */
    internal fun update(block: (BenefitUiState) -> BenefitUiState) {
        if (gateway.active()) _state.update(block)
    }

    private fun launch(busy: Boolean = false, block: suspend () -> Unit) {
        // A mutation is not interrupted by a later read or a second tap.
        if (_state.value.busy) return
        generation += 1
        val current = generation
        job?.cancel()
        update { it.copy(loading = !busy, busy = busy, error = null, notice = null) }
        job = scope.launch { runLaunch(block, current) }
    }

    fun requestCatalog(append: Boolean = false) {
        if (append && (!_state.value.productsMore || _state.value.loading)) return
        launch { loadCatalog(append) }
    }

    fun loadProduct(id: Int) {
        // Another product starts from an empty form; the same one keeps what was entered.
        if (_state.value.product?.id != id) {
            originalBody = null
            update {
                it.copy(product = null, eligibility = null, skuId = null, quantity = 1, input = BenefitInput(),
                    shipping = null, claim = null, order = null, payment = null, paymentRequested = null,
                    frozen = false, conflict = false, needsIdentityReentry = false, fieldErrors = emptyMap())
            }
        }
        launch {
            val product = gateway.product(id)
            val eligibility = if (gateway.signedIn) gateway.eligibility(id) else null
            val skus = product.skus.filter { it.enabled }
            update {
                it.copy(
                    product = product,
                    eligibility = eligibility,
                    // A single enabled SKU is chosen for the user; several must be picked.
                    skuId = it.skuId?.takeIf { sku -> skus.any { s -> s.skuId == sku } } ?: skus.singleOrNull()?.skuId,
                    requiresSkuSelection = skus.size > 1,
                )
            }
            if (gateway.signedIn) refreshJournal(journal(product))
        }
    }

    /** Form edits are refused while submitting or while the form holds an unconfirmed submit. */
    fun edit(
        input: BenefitInput? = null,
        skuId: String? = null,
        quantity: Int? = null,
        address: CommerceAddress? = null,
    ) {
        val current = _state.value
        if (current.busy || current.frozen) return
        update {
            it.copy(
                input = input ?: it.input,
                skuId = skuId ?: it.skuId,
                quantity = quantity ?: it.quantity,
                shipping = address ?: it.shipping,
                fieldErrors = emptyMap(),
                consentError = false,
            )
        }
    }

    fun submit() {
        val snapshot = _state.value
        val product = snapshot.product ?: return
        val errors = snapshot.input.errors(product.policy)
        if (errors.isNotEmpty() || (product.policy.identityRequired && !snapshot.input.identityConsent)) {
            update { it.copy(fieldErrors = errors, consentError = product.policy.identityRequired && !it.input.identityConsent) }
            return
        }
        launch(busy = true) {
            // A submit after a confirmed one is a new intent; an unconfirmed one is still refused.
            if (operations().pending(journal(product))?.confirmedId != null) operations().beginConfirmedNewIntent(journal(product))
            if (product.policy.paid) submitPurchase(product, snapshot) else submitClaim(snapshot, product)
            val eligibility = gateway.eligibility(product.id)
            update { it.copy(eligibility = eligibility) }
        }
    }

    /** Starts a new intent after a conflict: the old submit is dropped and the form opens again. */
    fun reconfirm() {
        val product = _state.value.product ?: return
        launch(busy = true) {
            operations().beginConfirmedNewIntent(journal(product))
            originalBody = null
            val fresh = gateway.product(product.id)
            val eligibility = gateway.eligibility(fresh.id)
            update { it.copy(product = fresh, eligibility = eligibility, conflict = false, frozen = false) }
            refreshJournal(journal(fresh))
        }
    }

    fun reapply(claim: BenefitClaim, onReady: (Int) -> Unit) = launch(busy = true) { prepareReapply(claim, onReady) }

    fun requestClaims(append: Boolean = false) {
        if (append && (!_state.value.claimsMore || _state.value.loading)) return
        launch { loadClaims(append) }
    }

    fun requestOrders(append: Boolean = false) {
        if (append && (!_state.value.ordersMore || _state.value.loading)) return
        launch { loadOrdersPage(append) }
    }

    fun openClaim(id: String) = launch {
        update { it.copy(claim = null, access = null) }
        val claim = gateway.claim(id)
        update { it.copy(claim = claim) }
        if (claim.canAccess) {
            val access = gateway.access(claim)
            update { it.copy(access = access) }
        }
    }

    fun openOrder(id: String) = launch {
        // The order shown before is cleared first, so it is never taken for this one.
        if (_state.value.order?.id != id) update { it.copy(order = null, delivery = null, payment = null) }
        val order = gateway.order(id)
        update { it.copy(order = order) }
    }

    fun readDelivery() {
        val order = _state.value.order?.takeIf { it.canReadDelivery } ?: return
        launch {
            val delivery = gateway.delivery(order)
            update { it.copy(delivery = delivery) }
        }
    }

    fun perform(action: CommerceAction, note: String? = null) {
        val order = _state.value.order ?: return
        launch(busy = true) { runAction(order, action, note) }
    }

    fun consumePaymentRequest() = update { it.copy(paymentRequested = null) }

    /** A verified payment for a benefit order: the order is read again and the outcome decided. */
    fun verified(result: WeChatPayVerification) {
        val orderId = result.productId ?: return
        launch {
            val order = gateway.order(orderId)
            update { it.copy(order = order, payment = benefitPaymentOutcome(result, order)) }
        }
    }

    /** A screen showing this state begins; the number it gets names it when it leaves. */
    fun enter(): Int = ++screens

    /**
     * Leaving a screen stops its work and drops what only that screen showed, unless a screen
     * entered since (the next page of a navigation), whose work goes on.
     */
    fun leave(screen: Int = screens) {
        if (screen != screens) return
        generation += 1
        job?.cancel()
        _state.update { it.copy(loading = false, busy = false, error = null, notice = null, delivery = null, access = null) }
    }

    /** Forgets everything, for example when the account changes. */
    fun clear() {
        generation += 1
        job?.cancel()
        originalBody = null
        _state.value = BenefitUiState()
    }

    private fun journal(product: BenefitProduct) = if (product.policy.paid) "purchase:${product.id}" else "claim:${product.id}"

    /**
     * The body for a submit: the one sent before under the same request id when it is still held,
     * else a new one, which is then kept for a retry.
     */
    internal fun replayBody(journal: String, requestId: String, build: () -> JsonObject): JsonObject {
        val pending = operations().pending(journal)
        val body = originalBody?.takeIf { pending != null && it["requestId"] == JsonPrimitive(requestId) } ?: build()
        originalBody = body
        return body
    }

    /**
     * Reads the journal's pending submit: an unconfirmed one freezes the form, and one that needs
     * the identity number again asks for it, since that number is never stored.
     */
    internal fun refreshJournal(journal: String) {
        val pending = runCatching { operations().pending(journal) }.getOrNull()
        val open = pending != null && pending.confirmedId == null
        update {
            it.copy(
                frozen = open,
                conflict = pending?.conflict == true,
                needsIdentityReentry = open && originalBody == null &&
                    pending?.payload?.get("identityRequired") == JsonPrimitive(true),
            )
        }
    }
}

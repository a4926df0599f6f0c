/*
 * Drives the commerce UI state: purchase configuration and draft, order lists and details,
 * delivery content, order actions and the address book, all published through one StateFlow. Most
 * operations go through work, which cancels the previous job, clears any delivery load, bumps
 * generation and marks the state loading for reads or busy for mutations. A read asked for during
 * a mutation is kept in pendingRead instead of starting. Purchase, order-action and address-create
 * intents are looked up in CommerceOperations by string keys, and an unfinished intent freezes the
 * matching draft. Generation counters let late results from superseded or cleared work be dropped.
 */
package com.talvedor.lushu.android.features.commerce

import com.talvedor.lushu.android.core.network.userVisibleMessage
import com.talvedor.lushu.android.features.listings.BenefitProductSelection
import com.talvedor.lushu.android.features.terms.ResourceTerms
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive

class CommerceController(
    internal val gateway: CommerceGateway,
    internal val operations: CommerceOperations,
    private val scope: CoroutineScope
) {
    /**
     * Writes go through update, which drops them while gateway.active() is false; clearDelivery
     * and clearSensitiveState write here directly, so their resets happen even then.
     */
    internal val _state = MutableStateFlow(CommerceUiState())
    val state: StateFlow<CommerceUiState> = _state
    /**
     * Bumped by every work start and by clearSensitiveState; loadDelivery captures it so that a
     * delivery result arriving after any newer operation is ignored.
     */
    internal var generation = 0L
    /**
     * Lets loadPurchaseRoute discard a route that arrives after a newer route request or a
     * clearSensitiveState.
     */
    private var routeGeneration = 0L
    /**
     * Last product passed to loadProduct; a different id resets the product-specific state before
     * loading.
     */
    private var productId: Int? = null
    /**
     * Bumped by each clearDelivery, so an in-flight delivery load can tell it has been superseded.
     */
    private var deliveryGeneration = 0L
    private var job: Job? = null
    private var deliveryJob: Job? = null
    /**
     * Selection handed in together with its product id; loadProduct uses it only for a matching id
     * and clears it either way. Passing null to prepareSelection clears it.
     */
    private var incomingSelection: Pair<Int, BenefitProductSelection>? = null
    internal var pendingRead: (() -> Unit)? = null

    fun prepareSelection(id: Int, selection: BenefitProductSelection?) {
        incomingSelection = selection?.let { id to it }
    }

    fun consumeSavedAddress() = update { it.copy(savedAddressId = null) }
    internal fun update(block: (CommerceUiState) -> CommerceUiState) {
        if (!gateway.active()) return
        _state.update(block)
    }

    /**
     * Starts one foreground operation. While busy, a later read replaces pendingRead, so only the
     * last one is kept, and a later mutation is dropped.
     */
    private fun work(mutating: Boolean = false, action: suspend () -> Unit) {
        val current = _state.value
        if (current.busy) {
            // A read requested while a mutation runs is replayed afterwards.
            if (!mutating) pendingRead = { work(false, action) }
            return
        }
        // Any new operation first cancels and clears a delivery load.
        clearDelivery()
        generation += 1
        val activeGeneration = generation
        // Cancelling the old job leaves only the latest action running; the new generation is
        // passed along with the action.
        job?.cancel()
        update { it.copy(loading = !mutating, busy = mutating, error = null) }
        job = scope.launch { work(action, activeGeneration) }
    }

    /**
     * Besides resetting the state, this forgets productId and any incoming selection, so the next
     * loadProduct starts from a reset draft.
     */
    fun clearSensitiveState() {
        generation += 1
        routeGeneration += 1
        pendingRead = null
        job?.cancel()
        clearDelivery()
        _state.value = CommerceUiState()
        productId = null
        incomingSelection = null
    }
    fun clearDelivery() {
        deliveryGeneration += 1
        deliveryJob?.cancel()
        deliveryJob = null
        _state.update { it.copy(deliveryLoading = false, delivery = null) }
    }
    fun setPaymentBusy(busy: Boolean) = update { it.copy(paymentBusy = busy) }
    fun dismissError() = update { it.copy(error = null) }
    fun consumeCreated() = update { it.copy(createdOrderId = null) }

    /**
     * Draft edits are ignored while an operation runs, while a pending purchase has frozen the
     * draft or while a payment is in progress; an accepted edit also clears the error.
     */
    fun editDraft(block: (CommerceDraft) -> CommerceDraft) {
        val state = _state.value
        if (state.busy || state.loading || state.purchaseFrozen || state.paymentBusy) return
        update { it.copy(draft = block(it.draft), error = null) }
    }
    /**
     * Unlike editDraft, this has no busy, frozen or payment guard, so terms can be toggled during
     * an operation.
     */
    fun acceptTerms(accepted: Boolean) = update { it.copy(draft = it.draft.copy(termsAccepted = accepted)) }
    fun selectShipping(address: CommerceAddress) = editDraft { it.copy(shipping = address.copy()) }
    /**
     * The route is cleared at once, and because routeGeneration is compared after the fetch, only
     * the newest request's route is kept.
     */
    fun loadPurchaseRoute(id: Int) {
        routeGeneration += 1
        val requestedGeneration = routeGeneration
        update { it.copy(error = null, purchaseRoute = null) }
        work {
            val route = gateway.purchaseRoute(id)
            if (requestedGeneration != routeGeneration) return@work
            update { it.copy(purchaseRoute = route) }
        }
    }

    fun loadProduct(id: Int) {
        // Switching products clears the configuration, draft and purchase flags; reloading the
        // same id keeps the current draft so that it can be checked against the new configuration.
        if (productId != id) {
            update {
                it.copy(
                    configuration = null,
                    draft = CommerceDraft(),
                    purchaseFrozen = false,
                    purchaseConflict = false,
                    purchaseResolved = false,
                    createdOrderId = null
                )
            }
        }
        productId = id
        work {
            // An unfinished intent stored under purchase:<id> wins over the local draft: the draft
            // is rebuilt from its payload and frozen, and terms acceptance is reset in every case.
            val pending = operations.pending("purchase:$id")
            val draft = if (pending == null) _state.value.draft else draftFromPayload(pending.payload)
            update {
                it.copy(
                    purchaseConflict = pending?.conflict == true,
                    draft = draft.copy(termsAccepted = false),
                    purchaseFrozen = pending != null,
                    purchaseResolved = pending?.confirmedId != null
                )
            }
            val result = gateway.configuration(id)
            // The incoming selection is consumed here even when it belongs to another product.
            val incoming = incomingSelection
                ?.takeIf { it.first == id }
                ?.second
            incomingSelection = null
            val old = _state.value.configuration
            val oldSku = old?.skus?.firstOrNull { it.skuId == draft.skuId }
            val nextSku = result.skus.firstOrNull { sku ->
                sku.skuId == draft.skuId && sku.enabled
            }
            // The chosen SKU must still exist with the same price and revisions.
            val changed = pending == null && draft.skuId != null && (
                nextSku == null || oldSku == null ||
                    oldSku.unitAmount != nextSku.unitAmount ||
                    oldSku.revision != nextSku.revision ||
                    old?.revision != result.revision
                )
            // Because && binds tighter than ||, the error appears when an incoming selection is
            // rejected by acceptsSelection or when the chosen SKU changed, and never while an
            // intent is pending.
            val restored = incoming?.takeIf { result.acceptsSelection(it) }
            update {
                it.copy(
                    configuration = result,
                    error = if (pending == null && (incoming != null && restored == null || changed)) "商品规格或价格已变化，请重新选择并确认" else null,
                    draft = when {
                        pending != null -> it.draft
                        restored != null -> it.draft.copy(
                            quantity = restored.quantity.toString(),
                            termsAccepted = false,
                            skuId = restored.skuId
                        )
                        incoming != null || changed -> it.draft.copy(termsAccepted = false, skuId = null)
                        else -> it.draft
                    }
                )
            }
            // A default shipping address is filled in only for physical products with no pending
            // intent and no address chosen yet.
            if (pending != null || result.kind != CommerceKind.PHYSICAL ||
                _state.value.draft.shipping != null
            ) return@work
            try {
                val selected = gateway.addresses().firstOrNull { it.defaultAddress }?.address
                if (selected != null) {
                    update { it.copy(draft = it.draft.copy(shipping = selected)) }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                update {
                    it.copy(
                        error = it.error
                            ?: "收货地址暂时加载失败，请点击选择收货地址重试"
                    )
                }
            }
        }
    }

    // Restores the result of the pending purchase intent for this product, or resends it.
    fun restorePurchase(id: Int) = work(mutating = true) { CommerceRestorePurchaseAction(id, this)() }

    /**
     * Snapshots the state before work marks it busy. Skips the call while a payment runs, before a
     * configuration is loaded, or for card activation in preview mode.
     */
    fun submitPurchase() {
        if (_state.value.paymentBusy) return
        val input = _state.value
        val rebuilt = input.configuration ?: return
        if (ResourceTerms.preview && rebuilt.kind == CommerceKind.CARD_ACTIVATION) return
        work(mutating = true) { submitPurchase(input, rebuilt) }
    }

    fun reconfirmPurchase() {
        if (_state.value.paymentBusy) return
        val current = _state.value.configuration ?: return
        work(mutating = true) {
            val fresh = gateway.configuration(current.productId)
            // Starts a fresh confirmed intent under the product's key and then unfreezes the
            // draft. Shipping survives only for physical products and the appointment only for
            // reservation services, and the SKU must be chosen again.
            operations.startNewConfirmedIntent("purchase:${current.productId}")
            update {
                it.copy(
                    configuration = fresh,
                    purchaseConflict = false,
                    purchaseFrozen = false,
                    purchaseResolved = false,
                    createdOrderId = null,
                    draft = it.draft.copy(
                        shipping = it.draft.shipping?.takeIf { fresh.kind == CommerceKind.PHYSICAL },
                        appointment = it.draft.appointment
                            .takeIf { fresh.kind == CommerceKind.RESERVATION_SERVICE }
                            .orEmpty(),
                        termsAccepted = false,
                        skuId = null
                    )
                )
            }
        }
    }

    /**
     * The filter default is read from state at call time. A next-page request is ignored when the
     * last page reported no more or a load is running; a first-page request empties the list
     * first.
     */
    fun loadOrders(filter: String? = _state.value.filter, nextPage: Boolean = false) {
        val current = _state.value
        if (nextPage && (!current.mayHaveMore || current.loading)) return
        val requestedPage = if (nextPage) current.page + 1 else 1
        if (!nextPage) update { it.copy(orders = emptyList(), page = 0, mayHaveMore = false, filter = filter) }
        work {
            // Pages hold 20 orders. Merging keeps the first copy of each orderId, so an order that
            // page 2 repeats from page 1 stays at its page-1 position.
            val page = gateway.orders(requestedPage, 20, filter)
            update {
                val merged = (if (nextPage) it.orders else emptyList()) + page.list
                it.copy(
                    orders = merged.distinctBy { order -> order.orderId },
                    page = requestedPage,
                    mayHaveMore = page.mayHaveMore,
                    filter = filter
                )
            }
        }
    }

    /**
     * Clears the previous order and marks actions not ready before the fetch, so old details and
     * actions aren't shown for the new id.
     */
    fun loadOrder(id: String) = work {
        update { it.copy(order = null, delivery = null, actionsReady = false) }
        val order = gateway.order(id)
        publishOrder(order)
    }

    /**
     * Builds the pending-action map from intents stored under action:<orderId>:<name>, keeping
     * only actions that have one, and marks actions ready.
     */
    private fun publishOrder(order: CommerceOrder) {
        val entries = CommerceAction.entries.mapNotNull { action ->
            operations.pending("action:${order.orderId}:${action.name}")
                ?.let { action to it }
        }.toMap()
        update { it.copy(order = order, actionsReady = true, pendingActions = entries) }
    }

    /**
     * Runs in its own deliveryJob outside work, so it sets deliveryLoading instead of loading. It
     * refuses while another operation runs or when no order is shown.
     */
    fun loadDelivery() {
        val state = _state.value
        if (state.busy || state.loading) return
        val order = state.order ?: return
        clearDelivery()
        // Both counters are captured after clearDelivery, so any later clearDelivery, work start
        // or clearSensitiveState makes this load stale.
        val requestedGeneration = deliveryGeneration
        val activeGeneration = generation
        update { it.copy(deliveryLoading = true, error = null) }
        deliveryJob = scope.launch {
            try {
                // The order is refetched and published first, so delivery is requested only after
                // checking canReadDelivery on the server's current copy.
                val serverOrder = gateway.order(order.orderId)
                if (!stillCurrent(requestedGeneration, activeGeneration, order)) return@launch
                publishOrder(serverOrder)
                commerceRequire(
                    serverOrder.canReadDelivery,
                    "当前暂不能查看交付内容，请刷新订单或联系工作人员"
                )
                val result = gateway.delivery(serverOrder.orderId)
                if (!stillCurrent(requestedGeneration, activeGeneration, order)) return@launch
                update { it.copy(delivery = result) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Stale failures are dropped; a current one shows its message and marks actions
                // not ready.
                if (!stillCurrent(requestedGeneration, activeGeneration, order)) return@launch
                update {
                    it.copy(
                        error = error.userVisibleMessage("暂时没有完成，请稍后重试"),
                        actionsReady = false
                    )
                }
            } finally {
                // Only the newest load clears the flag; a superseding clearDelivery has already
                // reset it.
                if (requestedGeneration == deliveryGeneration) {
                    update { it.copy(deliveryLoading = false) }
                }
            }
        }
    }

    /**
     * A delivery result counts only if no clearDelivery or work has started since, the gateway is
     * still active and the same order is still shown.
     */
    private fun stillCurrent(
        requested: Long,
        activeGeneration: Long,
        order: CommerceOrder
    ) =
        requested == deliveryGeneration &&
            activeGeneration == generation &&
            gateway.active() &&
            _state.value.order?.orderId == order.orderId

    /**
     * Refetches the order before acting. If the server revision differs from the order the user
     * saw and there is no usable intent (none, or a conflicting one), it throws CommerceFailure
     * instead of acting on changed data. An existing non-conflicting intent is carried through
     * even after a revision change.
     */
    fun performAction(
        action: CommerceAction,
        note: String,
        reconfirmConflict: Boolean = false
    ) {
        val order = _state.value.order ?: return
        clearDelivery()
        work(mutating = true) {
            val current = gateway.order(order.orderId)
            publishOrder(current)
            val pendingKey = "action:${current.orderId}:${action.name}"
            val pending = operations.pending(pendingKey)
            if ((pending == null || pending.conflict) && current.revision != order.revision) {
                throw CommerceFailure(23903)
            }
            // Only an explicit reconfirm replaces a conflicting intent with a new confirmed one.
            if (reconfirmConflict && pending?.conflict == true) {
                operations.startNewConfirmedIntent(pendingKey)
            }
            // execute gets the key, a payload builder that takes the intent id, and the sender
            // bound to the fetched order. The order is then reloaded so that its state and pending
            // actions are current.
            operations.execute(
                pendingKey,
                { intentId -> current.actionPayload(action, intentId, note) },
                CommerceOrderActionSender(this@CommerceController, current)::invoke
            )
            publishOrder(gateway.order(current.orderId))
        }
    }

    fun pendingAction(action: CommerceAction) = _state.value.pendingActions[action]

    /**
     * Addresses are listed default first, since true sorts above false when descending.
     */
    fun loadAddresses() = work {
        val addresses = gateway.addresses().sortedByDescending { it.defaultAddress }
        // Only an unconfirmed create intent counts. Its stored address and makeDefault replace the
        // form and checkbox, and the form is frozen.
        val create = operations.pending("address-create")
            .takeIf { it != null && it.confirmedId == null }
        val form = create?.payload?.get("address")?.let(CommerceMapper::address)
            ?: _state.value.addressDraft
        val editTarget = _state.value.editingAddress
        val retainedEdit = addresses.firstOrNull { it.addressId == editTarget?.addressId }
        // The address being edited conflicts if it was removed or if its revision or contents
        // changed on the server.
        val conflict = editTarget != null && (
            retainedEdit == null ||
                retainedEdit.revision != editTarget.revision ||
                retainedEdit.address != editTarget.address
            )
        update {
            it.copy(
                addresses = addresses,
                addressDraft = form,
                makeDefault = create?.let { pending -> pending.payload["makeDefault"]!!.jsonPrimitive.boolean }
                    ?: it.makeDefault,
                editingAddressConflict = conflict,
                addressFrozen = create != null && create.confirmedId == null,
                addressConflict = create?.conflict == true,
                addressesNeedRefresh = false
            )
        }
    }

    /**
     * A null entry starts a new blank address. Refused while busy, while a create intent keeps the
     * form frozen, or while the list still needs a reload.
     */
    fun editAddress(entry: CommerceAddressEntry?) {
        val current = _state.value
        if (current.busy || current.addressFrozen || current.addressesNeedRefresh) return
        update {
            it.copy(
                error = null,
                addressDraft = entry?.address ?: CommerceAddress(),
                editingAddress = entry,
                makeDefault = false,
                editingAddressConflict = false,
                savedAddressId = null
            )
        }
    }

    /**
     * Edits are also blocked while the edited address conflicts with the server copy.
     */
    fun updateAddress(block: (CommerceAddress) -> CommerceAddress) {
        val current = _state.value
        if (current.busy || current.addressFrozen || current.editingAddressConflict) return
        update { it.copy(addressDraft = block(it.addressDraft), error = null) }
    }

    fun makeDefaultOnCreate(value: Boolean) {
        if (_state.value.addressFrozen) return
        update { it.copy(makeDefault = value) }
    }

    /**
     * Replaces the create intent with a new confirmed one and unfreezes the form so it can be
     * edited and saved again.
     */
    fun reconfirmAddressCreate() = work(mutating = true) {
        operations.startNewConfirmedIntent("address-create")
        update { it.copy(addressConflict = false, addressFrozen = false) }
    }

    /**
     * The state is captured before work marks it busy and is handed to CommerceSaveAddressAction.
     */
    fun saveAddress() {
        val input = _state.value
        work(mutating = true) { CommerceSaveAddressAction(input, this@CommerceController)() }
    }

    fun deleteAddress(entry: CommerceAddressEntry) = addressAction {
        gateway.deleteAddress(entry)
    }

    fun defaultAddress(entry: CommerceAddressEntry) = addressAction {
        gateway.defaultAddress(entry)
    }

    /**
     * If the action or the reload throws, addressesNeedRefresh stays true. That blocks editAddress
     * and further address actions until loadAddresses succeeds.
     */
    private fun addressAction(action: suspend () -> Unit) = work(mutating = true) {
        commerceRequire(!_state.value.addressesNeedRefresh, "请先刷新地址列表后再操作")
        // The list stays marked stale until it has been reloaded after the action.
        update { it.copy(addressesNeedRefresh = true) }
        action()
        val latest = gateway.addresses().sortedByDescending { it.defaultAddress }
        update { it.copy(addresses = latest, addressesNeedRefresh = false) }
    }

    /**
     * Rebuilds a purchase draft from a stored intent payload. Contact name, phone and quantity are
     * read with !!; a missing shipping entry gives null, missing appointment and remark give empty
     * text, and skuId may be null.
     */
    private fun draftFromPayload(body: JsonObject) = CommerceDraft(
        contactName = body["contactName"]!!.jsonPrimitive.content,
        contactPhone = body["contactPhone"]!!.jsonPrimitive.content,
        quantity = body["quantity"]!!.jsonPrimitive.content,
        shipping = body["shipping"]?.let(CommerceMapper::address),
        appointment = body["appointmentRequest"]?.jsonPrimitive?.content.orEmpty(),
        remark = body["remark"]?.jsonPrimitive?.content.orEmpty(),
        skuId = body["skuId"]?.jsonPrimitive?.content
    )
}

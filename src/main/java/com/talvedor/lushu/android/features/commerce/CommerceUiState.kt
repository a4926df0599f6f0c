/*
 * Holds one immutable snapshot of the commerce screens: purchase flow, paged order list, single
 * order with delivery, pending actions and address editing, plus loading and conflict flags. Every
 * field has a default, so CommerceUiState() is the empty starting state.
 */
package com.talvedor.lushu.android.features.commerce

/**
 * As a data class, updates come from copy(...), and equality compares every field, including the
 * orders list and the pendingActions map.
 */
data class CommerceUiState(
    val loading: Boolean = false,
    val busy: Boolean = false,
    val paymentBusy: Boolean = false,
    val error: String? = null,
    val purchaseRoute: CommercePurchaseRoute? = null,
    val configuration: CommerceConfiguration? = null,
    val draft: CommerceDraft = CommerceDraft(),
    val purchaseFrozen: Boolean = false,
    val purchaseConflict: Boolean = false,
    val createdOrderId: String? = null,
    val purchaseResolved: Boolean = false,
    val orders: List<CommerceOrder> = emptyList(),
    val page: Int = 0,
    val mayHaveMore: Boolean = false,
    val filter: String? = null,
    val order: CommerceOrder? = null,
    val delivery: CommerceDelivery? = null,
    val deliveryLoading: Boolean = false,
    val actionsReady: Boolean = false,
    val pendingActions: Map<CommerceAction, CommercePendingOperation> = emptyMap(),
    val addresses: List<CommerceAddressEntry> = emptyList(),
    val addressDraft: CommerceAddress = CommerceAddress(),
    val editingAddress: CommerceAddressEntry? = null,
    val makeDefault: Boolean = false,
    val editingAddressConflict: Boolean = false,
    val savedAddressId: String? = null,
    val addressFrozen: Boolean = false,
    val addressConflict: Boolean = false,
    val addressesNeedRefresh: Boolean = false,
) {
    /**
     * Replaces the generated toString, so logging a state prints no orders, addresses or error
     * text; copy, equals and hashCode still use every field.
     */
    override fun toString(): String = "CommerceUiState(redacted)"
}

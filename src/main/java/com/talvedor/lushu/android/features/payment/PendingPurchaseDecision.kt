/*
 * Four outcomes of a pending-purchase check: create an order, continue a given order number,
 * already fulfilled with its verification, or block with a message.
 */
package com.talvedor.lushu.android.features.payment

sealed interface PendingPurchaseDecision {
    data object Create : PendingPurchaseDecision

    data class Continue(val outOrderNo: String) : PendingPurchaseDecision

    data class AlreadyFulfilled(val verification: WeChatPayVerification) : PendingPurchaseDecision

    data class Block(val message: String) : PendingPurchaseDecision
}

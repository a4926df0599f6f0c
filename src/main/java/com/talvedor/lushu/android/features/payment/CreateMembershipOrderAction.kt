/*
 * Exposes the view model repository's membership-order creation as a reusable suspend function
 * value.
 */
package com.talvedor.lushu.android.features.payment

private class CreateMembershipOrderAction(private val model: WeChatPayViewModel) : suspend () -> Result<WeChatPayCreationResult> {
    override suspend fun invoke(): Result<WeChatPayCreationResult> = model.repository.createMembershipOrder()
}

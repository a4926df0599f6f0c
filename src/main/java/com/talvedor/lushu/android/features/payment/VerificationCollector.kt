/*
 * Handles each SDK callback by verifying the pending order, then records event ownership and emits
 * a Verified UI event.
 */
package com.talvedor.lushu.android.features.payment

import kotlinx.coroutines.flow.FlowCollector

internal class VerificationCollector(
    private val model: WeChatPayViewModel,
) : FlowCollector<WeChatSdkCallback> {
    override suspend fun emit(value: WeChatSdkCallback) {
        // Callbacks arriving without a token are ignored.
        val tokenAtCallback = model.tokenStore.readToken() ?: return
        val verification = model.repository
            .verifyPendingAfterCallback(value)
            ?.takeIf { model.tokenStore.readToken() == tokenAtCallback }
            ?: return
        model.eventOwners.recordVerification(verification.outOrderNo, tokenAtCallback)
        model._events.emit(WeChatPayUiEvent.Verified(verification))
    }
}

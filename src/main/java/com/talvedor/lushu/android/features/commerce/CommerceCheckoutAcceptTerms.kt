/*
 * Adapts CommerceController into a Boolean callback forwarding each acceptance change to
 * acceptTerms.
 */
package com.talvedor.lushu.android.features.commerce

private class CommerceCheckoutAcceptTerms(private val controller: CommerceController) : (Boolean) -> Unit {
    override fun invoke(accepted: Boolean) {
        controller.acceptTerms(accepted)
    }
}

/*
 * Adapts a MembershipViewModel into a (Boolean) -> Unit callback that forwards the
 * terms-acceptance flag to that view model.
 */
package com.talvedor.lushu.android.features.membership

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [MembershipViewModel.acceptRedemptionTerms]. */
private class AcceptRedemptionTermsRef(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        MembershipViewModel::class.java,
        "acceptRedemptionTerms",
        "acceptRedemptionTerms(Z)V",
        0,
    ),
    (Boolean) -> Unit {
    /**
     * The receiver must be a MembershipViewModel, because any other object makes this cast throw.
     */
    override fun invoke(accepted: Boolean) {
        (receiver as MembershipViewModel).acceptRedemptionTerms(accepted)
    }
}

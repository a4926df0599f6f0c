/*
 * Adapts a MembershipViewModel into a no-argument callback that runs its exchange action. Arity 0
 * and the signature ()V match that shape.
 */
package com.talvedor.lushu.android.features.membership

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [MembershipViewModel.exchange]. */
private class ExchangeRef(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        MembershipViewModel::class.java,
        "exchange",
        "exchange()V",
        0,
    ),
    () -> Unit {
    override fun invoke() {
        (receiver as MembershipViewModel).exchange()
    }
}

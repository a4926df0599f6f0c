/*
 * Adapts a MembershipViewModel into a no-argument callback that reloads its product. The cast in
 * invoke throws if the receiver is any other type.
 */
package com.talvedor.lushu.android.features.membership

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [MembershipViewModel.loadProduct]. */
private class MembershipLoadProductRef(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        MembershipViewModel::class.java,
        "loadProduct",
        "loadProduct()V",
        0,
    ),
    () -> Unit {
    override fun invoke() {
        (receiver as MembershipViewModel).loadProduct()
    }
}

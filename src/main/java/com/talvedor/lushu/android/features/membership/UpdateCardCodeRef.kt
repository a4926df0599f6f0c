/*
 * Adapts a MembershipViewModel into a (String) -> Unit callback so that each edited card code is
 * pushed into the view model. The receiver cast throws for other types.
 */
package com.talvedor.lushu.android.features.membership

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [MembershipViewModel.updateCardCode]. */
private class UpdateCardCodeRef(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        MembershipViewModel::class.java,
        "updateCardCode",
        "updateCardCode(Ljava/lang/String;)V",
        0,
    ),
    (String) -> Unit {
    override fun invoke(code: String) {
        (receiver as MembershipViewModel).updateCardCode(code)
    }
}

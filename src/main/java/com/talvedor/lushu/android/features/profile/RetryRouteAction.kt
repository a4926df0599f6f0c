/*
 * Acts as a reference to MyRoutesViewModel.retry; invoke casts the receiver and calls retry on it.
 */
package com.talvedor.lushu.android.features.profile

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RetryRouteAction(receiver: Any) : FunctionReferenceImpl(0, receiver, MyRoutesViewModel::class.java, "retry", "retry()V", 0), Function0<Any?> {
    override fun invoke(): Any? {
        return (receiver as MyRoutesViewModel).retry()
    }
}

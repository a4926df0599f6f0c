/*
 * Wraps a bound TokenStore receiver as a zero-argument function that reads the stored token when
 * invoked.
 */
package com.talvedor.lushu.android.features.routedetail

import com.talvedor.lushu.android.core.auth.TokenStore

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class ReadTokenFunction(obj: Any?) :
    FunctionReferenceImpl(
        0,
        obj,
        TokenStore::class.java,
        "readToken",
        "readToken()Ljava/lang/String;",
        0,
    ),
    Function0<Any?> {
    /**
     * The receiver is cast on every call, so any receiver other than a TokenStore fails here.
     */
    override fun invoke(): Any? = (this.receiver as TokenStore).readToken()
}

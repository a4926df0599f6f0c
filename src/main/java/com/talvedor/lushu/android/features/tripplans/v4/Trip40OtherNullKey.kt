/*
 * A key function that ignores its argument and returns null for every input.
 */
package com.talvedor.lushu.android.features.tripplans.v4

internal object Trip40OtherNullKey : Function1<Any?, Nothing?> {
    override fun invoke(summary: Any?): Nothing? = null
}

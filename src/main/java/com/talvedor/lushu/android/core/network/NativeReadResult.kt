/*
 * A read outcome: a typed value, or a failure usable for any result type.
 */
package com.talvedor.lushu.android.core.network

sealed interface NativeReadResult<out T> {
    data class Success<T>(val value: T) : NativeReadResult<T>
    data class Failure(val error: NativeReadFailure) : NativeReadResult<Nothing>
}

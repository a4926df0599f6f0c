package com.talvedor.lushu.android.core.network

/** Typed failure that preserves the backend business code. */
class BackendFailureException(val code: Int, message: String) : RuntimeException(message)

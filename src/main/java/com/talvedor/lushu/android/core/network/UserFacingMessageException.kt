/*
 * An open IllegalStateException subtype carrying a required message and an optional cause.
 */
package com.talvedor.lushu.android.core.network

open class UserFacingMessageException(message: String, cause: Throwable? = null) : IllegalStateException(message, cause)

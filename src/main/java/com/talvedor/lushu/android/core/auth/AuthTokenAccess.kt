/*
 * Declares a nullable token read and a conditional clear, keyed by an expected string, that
 * reports a Boolean.
 */
package com.talvedor.lushu.android.core.auth

interface AuthTokenAccess {
    fun readToken(): String?

    fun clearIfCurrent(expected: String): Boolean
}

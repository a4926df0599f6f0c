/*
 * Wraps a token and overrides toString, so printing the session never shows the token.
 */
package com.talvedor.lushu.android.features.tripplans

data class CreationSession(val token: String) {
    override fun toString() = "CreationSession(redacted)"
}

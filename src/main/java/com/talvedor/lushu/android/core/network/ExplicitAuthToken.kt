package com.talvedor.lushu.android.core.network

/** An explicitly supplied auth token, with a flag to suppress session events; never printed in full. */
class ExplicitAuthToken(
    val value: String,
    val suppressSessionEvents: Boolean = false,
) {
    /**
     * Keeps the token value out of logs and string templates.
     */
    override fun toString(): String = "ExplicitAuthToken(redacted)"
}

/*
 * Holds a challenge's state, code, browser, expiry time and remaining milliseconds.
 */
package com.talvedor.lushu.android.features.weblogin

import java.time.Instant

data class WebLoginReply(
    val state: String,
    val code: String,
    val browser: String,
    val expiry: Instant,
    val remainingMs: Long,
)

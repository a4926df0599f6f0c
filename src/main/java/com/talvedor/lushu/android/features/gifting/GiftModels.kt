/*
 * Small helpers for the gifting UI: extracting a claim token from pasted text, shortening backend
 * timestamps, describing remaining quota, and spotting one backend error code.
 */
package com.talvedor.lushu.android.features.gifting

import com.talvedor.lushu.android.core.network.BackendFailureException

internal fun extractClaimToken(raw: String): String {
    val trimmed = raw.trim()
    val tokenPattern = Regex("[A-Za-z0-9_-]{32,128}")
    // The first run of 32 to 128 token characters wins, so a token inside a pasted link or message
    // is found. Otherwise the whitespace-stripped text is used, capped at 128 characters.
    tokenPattern.find(trimmed)?.value?.let { return it }
    return trimmed.filterNot { it.isWhitespace() }.take(128)
}

internal fun formatGiftDate(raw: String): String {
    // An input of the form YYYY-MM-DDTHH:MM:SS.000+00:00 becomes YYYY-MM-DD HH:MM. Blank input
    // gets fixed fallback text.
    val normalized = raw
        .trim()
        .replace('T', ' ')
        .removeSuffix(".000+00:00")
        .take(16)
    return normalized.ifBlank { "以账号内显示为准" }
}

internal fun giftRemainingAfterText(remaining: Int?): String = when {
    remaining == null -> "以账号内显示为准"
    remaining <= 0 -> "0 条"
    else -> "$remaining 条 → 送出后 ${remaining - 1} 条"
}

internal fun isAlreadyOwnedFailure(failure: Throwable?): Boolean {
    val backendFailure = failure as? BackendFailureException ?: return false
    // Null and any other throwable type give false. Only a BackendFailureException with this exact
    // code counts.
    return backendFailure.code == 22107
}

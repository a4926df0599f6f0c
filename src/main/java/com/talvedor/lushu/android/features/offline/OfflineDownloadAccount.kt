/*
 * Pairs the resolved download namespace key with the session token it was resolved under.
 */
package com.talvedor.lushu.android.features.offline

// toString 不输出 token。
data class OfflineDownloadAccount(
    val key: String,
    val token: String,
) {
    override fun toString(): String = "OfflineDownloadAccount(key=$key, token=[REDACTED])"
}

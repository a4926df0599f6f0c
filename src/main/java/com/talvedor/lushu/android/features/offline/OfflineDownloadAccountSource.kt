/*
 * Supplies the session token, the bound namespace key, phone-based binding and the profile request
 * that the account resolver calls repeatedly to detect session changes.
 */
package com.talvedor.lushu.android.features.offline

import com.talvedor.lushu.android.core.network.BackendResponse

// 下载账号解析所需的 token 与命名空间来源。
internal interface OfflineDownloadAccountSource {
    fun token(): String?
    fun boundKey(): String?
    fun bindFromProfile(phone: String?, expectedToken: String): String?
    suspend fun profile(expectedToken: String): BackendResponse
}

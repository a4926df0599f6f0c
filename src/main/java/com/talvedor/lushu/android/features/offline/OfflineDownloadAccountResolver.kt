/*
 * Resolves which account namespace offline downloads belong to, re-reading the source token around
 * each step and returning SignedOut once it no longer matches the token captured at the start. An
 * already bound key is used directly. Otherwise the profile is fetched and its phone is bound into
 * a key, and that key is accepted only if the token and bound key still match afterwards.
 * isCurrent later applies the same token-and-key check to an existing account.
 */
package com.talvedor.lushu.android.features.offline

import com.talvedor.lushu.android.core.config.AppConfig
import com.talvedor.lushu.android.features.profile.ProfileEditMapper

import java.util.concurrent.CancellationException

// 固定当前手机账号命名空间；期间 token 变化一律视为已登出。
internal suspend fun resolveOfflineDownloadAccount(
    source: OfflineDownloadAccountSource,
    expectedToken: String? = source.token(),
): OfflineAccountResolution {
    // A null or blank starting token, or one that already differs from the source's current token,
    // counts as signed out.
    val tokenAtStart = expectedToken ?: return OfflineAccountResolution.SignedOut
    val normalizedToken = tokenAtStart.takeIf { it.isNotBlank() } ?: return OfflineAccountResolution.SignedOut
    if (source.token() != normalizedToken) return OfflineAccountResolution.SignedOut

    source.boundKey()?.let { key ->
        return if (source.token() == normalizedToken) {
            OfflineAccountResolution.Ready(OfflineDownloadAccount(key = key, token = normalizedToken))
        } else {
            OfflineAccountResolution.SignedOut
        }
    }

    // 发起资料请求前再次确认 token 未变化。
    if (source.token() != normalizedToken) return OfflineAccountResolution.SignedOut
    val profile = try {
        source.profile(normalizedToken)
    } catch (cancel: CancellationException) {
        throw cancel
    } catch (_: Exception) {
        return if (source.token() == normalizedToken) {
            OfflineAccountResolution.ProfileUnavailable
        } else {
            OfflineAccountResolution.SignedOut
        }
    }

    if (source.token() != normalizedToken) return OfflineAccountResolution.SignedOut
    // Expired-token codes are checked before isSuccess, so such a response counts as sign-out
    // rather than a temporary profile failure.
    if (profile.code in AppConfig.TOKEN_EXPIRED_CODES) return OfflineAccountResolution.SignedOut
    if (!profile.isSuccess) return OfflineAccountResolution.ProfileUnavailable
    val phone = try {
        ProfileEditMapper.user(profile.data).phone
    } catch (_: Exception) {
        return OfflineAccountResolution.ProfileUnavailable
    }

    // A null key means the phone could not be bound. That is reported as InvalidPhone only while
    // the session is unchanged.
    val key = source.bindFromProfile(phone, normalizedToken) ?: run {
        return if (source.token() == normalizedToken) {
            OfflineAccountResolution.InvalidPhone
        } else {
            OfflineAccountResolution.SignedOut
        }
    }

    // 防止异步返回晚于会话变化后继续接受新命名空间。
    return if (source.token() == normalizedToken && source.boundKey() == key) {
        OfflineAccountResolution.Ready(OfflineDownloadAccount(key = key, token = normalizedToken))
    } else {
        OfflineAccountResolution.SignedOut
    }
}

internal fun OfflineDownloadAccountSource.isCurrent(account: OfflineDownloadAccount): Boolean =
    token() == account.token && boundKey() == account.key

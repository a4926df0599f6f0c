/*
 * Turns a Throwable into short Chinese text for the user. Plain cancellation is rethrown, and
 * network and HTTP failures map to fixed phrases. Backend text is kept only when
 * safeBackendMessage finds it short, Chinese and free of technical markers, hosts or IPv4
 * addresses. Two predicates separately classify offline and timeout failures.
 */
package com.talvedor.lushu.android.core.network

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.TimeoutCancellationException
import retrofit2.HttpException

/** Converts implementation failures into short copy; returns "" when redundant text should be hidden. */
fun Throwable.userVisibleMessage(
    fallback: String,
): String {
    // Plain cancellation must propagate so the coroutine stops; a TimeoutCancellationException is
    // kept and shown as a timeout instead.
    if (this is CancellationException && this !is TimeoutCancellationException) throw this
    // Branch order matters: the specific socket exceptions are IOException subtypes and would
    // otherwise fall into the generic IOException branch.
    return when (this) {
        is BackendFailureException -> safeBackendMessage(message) ?: fallback
        is WeChatNotInstalledException -> message ?: fallback
        is UserFacingMessageException -> message?.takeIf { it.isNotBlank() } ?: fallback
        is UnknownHostException -> "网络连接不可用，请检查网络后重试"
        is SocketTimeoutException, is TimeoutCancellationException -> "网络响应超时，请稍后重试"
        is ConnectException -> "网络连不上，请检查网络后重试"
        is SSLException -> "网络不太稳定，请稍后重试"
        is HttpException -> when (code()) {
            // Auth failures yield empty text rather than the fallback.
            401, 403 -> ""
            404 -> "内容暂时打不开，请稍后再试"
            408 -> "网络响应超时，请稍后重试"
            429 -> "操作过于频繁，请稍后再试"
            in 500..599 -> "系统有点忙，请稍后再试"
            else -> fallback
        }
        is IOException -> "网络不太稳定，请检查网络后重试"
        else -> fallback
    }
}

fun Throwable.isOfflineFailure(): Boolean = this is UnknownHostException || this is ConnectException

/**
 * Coroutine timeouts do not count here; only socket timeouts are added to the offline cases.
 */
fun Throwable.canTryDownloadedContent(): Boolean = isOfflineFailure() || this is SocketTimeoutException

private fun safeBackendMessage(raw: String?): String? {
    val message = raw?.trim()?.replace(Regex(""), " ")?.takeIf { it.isNotBlank() } ?: return null
    // Text over 120 characters or with no CJK character is rejected, so the caller's fallback is
    // used.
    if (message.length > 120 || message.none(::isCjk)) return null

    val loweredMessage = message.lowercase()
    val technicalMarkers = listOf(
        "http://", "https://", "", "unable to resolve host", "exception", "stacktrace",
        "java.", "kotlin.", "retrofit", "", "sql", "select ", "insert ", "update ", "delete from",
        "token", "authorization", "bearer ", "password", "secret", "", "file:/", "content://",
        "/users/", "/volumes/", "\\\\",
    )
    // Matching uses the lowercased copy, so "Exception" or "SQL" in any case rejects the message.
    if (technicalMarkers.any(loweredMessage::contains)) return null
    if (containsHostLikeToken(message) || containsIpv4Address(message)) return null
    return message
}

private fun isCjk(character: Char): Boolean = character.code in 0x3400..0x9FFF

private fun containsIpv4Address(value: String): Boolean {
    return value.split(*charArrayOf()).any { token ->
        val parts = token.split(*charArrayOf())
        // A token counts as IPv4 only with exactly four parts of 1–3 digits, each at most 255; a
        // part such as 256 fails.
        parts.size == 4 && parts.all { part ->
            part.length in 1..3 && part.all(Char::isDigit) && (part.toIntOrNull() ?: 256) <= 255
        }
    }
}

private fun containsHostLikeToken(value: String): Boolean {
    return value.split(*charArrayOf()).any { token ->
        val labels = token.split(*charArrayOf())
        labels.size >= 2 && labels.last().length in 2..16 && labels.last().all(Char::isLetter) &&
            labels.dropLast(1).all { label -> label.isNotBlank() && label.all { it.isLetterOrDigit() || it == '-' } }
    }
}

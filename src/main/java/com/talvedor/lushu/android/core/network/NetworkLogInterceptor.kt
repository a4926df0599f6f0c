/*
 * Logs timing and size for GET calls made through PtlsApiService methods whose names begin with
 * commerce, and only when the CommerceRead tag is loggable at DEBUG; every other request passes
 * straight through unlogged. The call label comes from the Retrofit Invocation tag, and the query
 * string is reduced to a parameter count, so neither the path nor any parameter value reaches the
 * log. Each logged call writes a "->" line and then either a "<-" line with status, body length
 * and elapsed time, or a "!!" line with exception class names before the IOException is rethrown.
 */
package com.talvedor.lushu.android.core.network

import android.util.Log
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import retrofit2.Invocation
import java.io.IOException

class NetworkLogInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // 仅在 GET 的 commerce 接口且开启 CommerceRead 调试日志时记录
        if (chain.request().method != "GET" ||
            !safeCallLabel(chain.request()).startsWith("PtlsApiService.commerce") ||
            !Log.isLoggable("CommerceRead", Log.DEBUG)
        ) {
            return chain.proceed(chain.request())
        }
        val request = chain.request()

        val path = safeCallLabel(request)
        // Null when there is no query, so the label is just the call name; a URL with ?a=1&b=2
        // gives "query-params=2".
        val query = redactedQuery(request.url)
        val label = if (query == null) path else "$path $query"
        Log.d(TAG, "-> ${request.method} $label")
        val startedAt = System.nanoTime()
        val response = try {
            chain.proceed(request)
        } catch (error: IOException) {
            // nanoTime is monotonic, and integer division truncates, so 2_900_000 ns logs as 2ms.
            val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
            val exceptionType = error::class.java.simpleName
            // Only class names are logged, never the exception message.
            val causeType = error.cause?.javaClass?.simpleName ?: "none"
            Log.d(
                TAG,
                "!! ${request.method} $label error=$exceptionType cause=$causeType " +
                    "time=${elapsedMs}ms",
            )
            // The failure is rethrown unchanged, so logging never turns an error into a response.
            throw error
        }
        val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
        // OkHttp reports -1 for an unknown length, and a null body also gives -1.
        val bytes = response.body?.contentLength() ?: -1L
        Log.d(
            TAG,
            "<- ${response.code} ${request.method} $label bytes=$bytes time=${elapsedMs}ms",
        )
        return response
    }

    // 字段路径探测：只记录字段路径，不记录值。
    private fun logFieldPaths(method: String, call: String, response: Response) {
        if (response.body?.contentType()?.subtype?.contains("json") != true) return
        val text = try {
            response.peekBody(PROBE_MAX_BYTES).string()
        } catch (error: Exception) {
            Log.d(PROBE_TAG, "$method $call probe=read-failed type=${error::class.java.simpleName}")
            return
        }
        val root = try {
            Json.parseToJsonElement(text)
        } catch (error: Exception) {
            // 只记录异常类型，不记录异常 message。
            Log.d(PROBE_TAG, "$method $call probe=parse-failed type=${error::class.java.simpleName}")
            return
        }
        Log.d(PROBE_TAG, "$method $call fields=${jsonFieldPaths(root).joinToString(",")}")
    }

    private companion object {
        const val TAG = "Network"
        const val PROBE_TAG = "FieldProbe"
        const val PROBE_MAX_BYTES = 2L shl 20 // 2 MB
    }
}

fun redactedQuery(url: HttpUrl): String? =
    if (url.querySize == 0) null else "query-params=${url.querySize}"

fun safeCallLabel(request: Request): String {
    // Requests without a Retrofit Invocation tag get "unknown-call", which fails the commerce
    // prefix test, so they are never logged.
    val method = request.tag(Invocation::class.java)?.method() ?: return "unknown-call"
    return "${method.declaringClass.simpleName}.${method.name}"
}

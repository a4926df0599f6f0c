/*
 * Rewrites POST requests that carry a JSON object body into form-encoded requests when their path
 * is not one that takes JSON, and sends every other request on unchanged. The /lx-api prefix is
 * stripped first, then ContentTypePolicy decides whether the path keeps JSON. Only after that is
 * the body read and re-encoded. Requests that are not POST, have no body, are not JSON, or hold
 * anything but a JSON object pass through as they came.
 */
package com.talvedor.lushu.android.core.network

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer

/**
 * 不接收 JSON body 的接口，其 JSON POST 请求体在发送前转为表单。
 */
class ContentTypeInterceptor : Interceptor {
    /**
     * Lenient parsing also accepts bodies with unquoted keys or string values, so they still
     * convert.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val body = request.body

        if (request.method != "POST" || body == null) {
            return chain.proceed(request)
        }

        // The prefix is removed first so that /lx-api/poi/x and /poi/x match the same policy
        // entry.
        val businessPath = businessPath(request.url.encodedPath)
        if (ContentTypePolicy.isJsonBody(businessPath)) {
            return chain.proceed(request)
        }

        if (body.contentType()?.subtype?.contains("json") == true) {
            val jsonPayload = Buffer().also { body.writeTo(it) }.readUtf8()
            // Arrays, bare primitives and malformed text all give null, through the safe cast or
            // runCatching, and the request is then sent unchanged.
            val jsonObject = runCatching { json.parseToJsonElement(jsonPayload) as? JsonObject }.getOrNull()
                ?: return chain.proceed(request)
            val formBody = FormBody.Builder().apply {
                // Primitives become their raw text, so 42 becomes "42" and "a" becomes a. JSON
                // null becomes "null", and nested objects or arrays are sent as their JSON text.
                jsonObject.forEach { (key, element) ->
                    val value = (element as? JsonPrimitive)?.content ?: element.toString()
                    add(key, value)
                }
            }.build()
            // The form body brings its own application/x-www-form-urlencoded content type, which
            // replaces the JSON one.
            return chain.proceed(request.newBuilder().post(formBody).build())
        }

        return chain.proceed(request)
    }

    /**
     * Only a leading /lx-api is stripped, so /lx-api/poi/getPoiList becomes /poi/getPoiList.
     */
    private fun businessPath(encodedPath: String): String {
        return if (encodedPath.startsWith("/lx-api")) {
            encodedPath.removePrefix("/lx-api")
        } else {
            encodedPath
        }
    }
}

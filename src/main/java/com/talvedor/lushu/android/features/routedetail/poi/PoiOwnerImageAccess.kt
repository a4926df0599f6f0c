/*
 * Downloads one comment image for the current session, tied to the token captured when the read
 * began. PoiOwnerImagePath first turns the path into an API endpoint. The token is checked before
 * the call, after the response arrives, and after the body is read. Any mismatch throws instead of
 * returning bytes.
 */
package com.talvedor.lushu.android.features.routedetail.poi

import com.talvedor.lushu.android.core.auth.AuthTokenAccess
import com.talvedor.lushu.android.core.config.AppConfig
import java.io.ByteArrayOutputStream
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

internal class PoiOwnerImageAccess(
    private val client: OkHttpClient,
    private val tokens: AuthTokenAccess,
    private val apiBase: String = AppConfig.API_BASE_URL,
    private val imageBase: String = AppConfig.IMAGE_BASE_URL,
) {
    @Throws(IOException::class)
    fun read(path: String, capturedToken: String): ByteArray {
        // A blank token, or one that differs from the stored token, fails before any network work.
        if (capturedToken.isBlank() || tokens.readToken() != capturedToken) throw PoiOwnerSessionChanged()
        val endpoint = PoiOwnerImagePath.endpoint(path, apiBase, imageBase)
            ?: throw PoiOwnerImageUnavailable()
        val request = Request.Builder().url(endpoint).header("token", capturedToken)
            .header("Cache-Control", "no-store").build()
        // use closes the response on every exit, including the throws below.
        return client.newCall(request).execute().use { response ->
            if (tokens.readToken() != capturedToken) throw PoiOwnerSessionChanged()
            val body = response.body ?: throw PoiOwnerImageUnavailable()
            // Only image responses up to 25 MiB are accepted.
            if (!response.isSuccessful || body.contentType()?.type != "image" ||
                body.contentLength() > 26214400L
            ) throw PoiOwnerImageUnavailable()
            val output = ByteArrayOutputStream()
            body.byteStream().use { input ->
                val chunk = ByteArray(8192)
                while (true) {
                    val read = input.read(chunk)
                    if (read < 0) break
                    // contentLength is -1 when unknown, which passes the check above. This running
                    // total caps the bytes actually read: 26214000 buffered plus an 8192 read
                    // exceeds the cap and throws.
                    if (output.size().toLong() + read > 26214400L) {
                        throw PoiOwnerImageUnavailable()
                    }
                    output.write(chunk, 0, read)
                }
            }
            val bytes = output.toByteArray()
            // The token is checked once more after the whole body has been read.
            if (bytes.size > 26214400L || tokens.readToken() != capturedToken) {
                throw PoiOwnerImageUnavailable()
            }
            bytes
        }
    }
}

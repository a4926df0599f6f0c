/*
 * Checks an image reference, either an absolute URL on the image host or a bare path, and rewrites
 * it to the API comment-image endpoint. It returns null whenever a check fails.
 */
package com.talvedor.lushu.android.features.routedetail.poi

import com.talvedor.lushu.android.core.config.AppConfig
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object PoiOwnerImagePath {
    /**
     * A single file name of 1 to 128 letters, digits, underscores or hyphens, with one of four
     * image extensions.
     */
    private val file = Regex("[A-Za-z0-9_-]{1,128}\\.(jpg|jpeg|png|webp)")

    fun endpoint(
        raw: String,
        apiBase: String = AppConfig.API_BASE_URL,
        imageBase: String = AppConfig.IMAGE_BASE_URL,
    ): String? {
        // Percent escapes, backslashes, query and fragment marks and dot-dot are refused before
        // any parsing.
        if (raw.any { it == '%' || it == '\\' || it == '?' || it == '#' } || ".." in raw) return null
        val sourcePath = if (raw.startsWith("https://") || raw.startsWith("http://")) {
            val image = raw.toHttpUrlOrNull() ?: return null
            val base = imageBase.toHttpUrl()
            // Scheme, host and port must all match imageBase. Only the encoded path is kept.
            if (image.scheme != base.scheme || image.host != base.host || image.port != base.port) return null
            image.encodedPath
        } else raw
        // After the prefix is stripped, any remaining slash fails the file match. For example,
        // "/lx-images/poi-cons/a_1.png" becomes apiBase plus app/poi-comments/images/a_1.png.
        val prefix = listOf("/poi-cons/", "/lx-images/poi-cons/", "/lx-images/images/poi-cons/")
            .firstOrNull { sourcePath.startsWith(it) } ?: return null
        val name = sourcePath.removePrefix(prefix)
        if (!file.matches(name)) return null
        return apiBase.toHttpUrl().newBuilder()
            .addPathSegments("app/poi-comments/images").addPathSegment(name).build().toString()
    }
}

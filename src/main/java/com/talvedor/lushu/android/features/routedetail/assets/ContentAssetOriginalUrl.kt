/*
 * Turns an optional asset path into an absolute URL on the configured image host, or null when the
 * path is blank, either URL fails to parse, or the result falls outside the base.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import com.talvedor.lushu.android.core.config.AppConfig
import com.talvedor.lushu.android.core.image.ImageVariantSelector
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object ContentAssetOriginalUrl {
    fun resolve(path: String?, imageBase: String = AppConfig.IMAGE_BASE_URL): String? {
        // Null or blank paths return null before any URL parsing.
        val raw = path?.takeIf(String::isNotBlank) ?: return null
        val base = imageBase.toHttpUrlOrNull() ?: return null
        val candidate = ImageVariantSelector.normalizeUrl(raw, imageBase).toHttpUrlOrNull() ?: return null
        // Only accept https URLs on the image host, below its base path, without credentials, fragments or traversal segments
        val valid = candidate.scheme == "https" &&
            candidate.scheme == base.scheme &&
            candidate.host == base.host &&
            candidate.port == base.port &&
            candidate.username.isEmpty() &&
            candidate.password.isEmpty() &&
            candidate.fragment == null &&
            candidate.encodedPath.startsWith(base.encodedPath.trimEnd('/') + "/") &&
            candidate.pathSegments.all { it != ".." && !it.contains('/') && !it.contains('\\') }
        // With base path "/img", "/img/a.jpg" passes but "/imgx/a.jpg" fails, because the prefix
        // check adds a trailing slash.
        return if (valid) candidate.toString() else null
    }
}

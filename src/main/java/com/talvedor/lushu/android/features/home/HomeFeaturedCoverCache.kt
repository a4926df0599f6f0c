/*
 * Keeps a map from item id to cover image URLs in private shared preferences, readable for at most
 * one day after it was saved. save encodes the first eight items with the current time and writes
 * them under a single key; read decodes that string against the current time. encode and decode
 * run the same URL check, so only URLs that pass isPublicHttps are written or returned. decode
 * gives an empty map when the cache is too old, dated in the future, or unreadable.
 */
package com.talvedor.lushu.android.features.home

import android.content.Context
import android.util.Log
import com.talvedor.lushu.android.core.config.AppConfig
import com.talvedor.lushu.android.core.image.ImageAssetSelection
import com.talvedor.lushu.android.core.image.ImageVariantTarget
import com.talvedor.lushu.android.core.network.JsonUtils
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object HomeFeaturedCoverCache {
    private const val PREFS = "home_featured_cover_cache"
    private const val KEY = "covers_v1"
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. A cache exactly this old is still read; one millisecond
     * older is discarded.
     */
    private const val MAX_AGE_MS = 24L * 60L * 60L * 1000L

    fun read(context: Context): Map<Int, ImageAssetSelection> =
        decode(
            raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null),
            now = System.currentTimeMillis(),
        )

    fun save(context: Context, featured: List<HomeRouteItem>) {
        // Only the first eight items are encoded, and any items after that never reach the cache.
        val encoded = encode(featured.take(8), System.currentTimeMillis())
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The write is skipped only when the stored string equals the new encoding, which holds
        // savedAt as well as the covers.
        if (prefs.getString(KEY, null) != encoded) {
            prefs.edit().putString(KEY, encoded).apply()
        }
    }

    internal fun encode(featured: List<HomeRouteItem>, savedAt: Long): String = buildJsonObject {
        put("savedAt", savedAt)
        put("covers", buildJsonArray {
            featured.forEach { item ->
                val cover = item.coverImage ?: return@forEach
                val preferred = cover.preferredUrl?.takeIf(::isPublicHttps)
                val fallback = cover.fallbackUrl?.takeIf(::isPublicHttps)
                if (preferred == null && fallback == null) return@forEach
                add(buildJsonObject {
                    put("id", item.id)
                    preferred?.let { put("preferred", it) }
                    fallback?.let { put("fallback", it) }
                })
            }
        })
    }.toString()

    internal fun decode(raw: String?, now: Long): Map<Int, ImageAssetSelection> {
        if (raw == null) return emptyMap()
        return runCatching {
            val root = Json.parseToJsonElement(raw)
            val savedAt = JsonUtils.string(root, "savedAt")?.toLongOrNull() ?: return emptyMap()
            // A timestamp later than now is rejected. For example, savedAt = 1,000 and now =
            // 86,401,001 give an age of 86,400,001 ms, which is over the limit, so the map is
            // empty.
            if (savedAt > now || now - savedAt > MAX_AGE_MS) return emptyMap()
            buildMap {
                JsonUtils.array((root as? JsonObject)?.get("covers")).forEach { element ->
                    val id = JsonUtils.int(element, "id")?.takeIf { it > 0 } ?: return@forEach
                    val preferred = JsonUtils.string(element, "preferred")?.takeIf(::isPublicHttps)
                    val fallback = JsonUtils.string(element, "fallback")?.takeIf(::isPublicHttps)
                    if (preferred == null && fallback == null) return@forEach
                    put(id, ImageAssetSelection(
                        preferredUrl = preferred,
                        fallbackUrl = fallback,
                        width = null,
                        height = null,
                        contentHash = null,
                        target = ImageVariantTarget.Card,
                    ))
                }
            }
        }.getOrElse { error ->
            Log.w("HomeFeaturedCoverCache", "Ignoring invalid cover metadata: ${error.javaClass.simpleName}")
            // Any parse or type failure yields an empty map, and only the exception class name is
            // logged, never the raw text.
            emptyMap()
        }
    }

    /**
     * A URL passes only if it begins with AppConfig.IMAGE_BASE_URL and contains neither '?' nor
     * '#'.
     */
    private fun isPublicHttps(url: String): Boolean =
        url.startsWith(AppConfig.IMAGE_BASE_URL) && '?' !in url && '#' !in url
}

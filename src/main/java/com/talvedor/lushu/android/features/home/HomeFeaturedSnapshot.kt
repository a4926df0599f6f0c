/*
 * Stores up to eight route recommendations as JSON in private shared preferences and rebuilds
 * HomeRouteItem objects from that JSON. Each stored route keeps its title, pricing flags, region,
 * cover URLs, metrics and tag groups. save encodes the list with the current time, and read
 * decodes it against the current time. Decoding returns nothing once the snapshot is more than a
 * day old or dated in the future. It keeps only entries with a positive id and a non-blank title,
 * leaves metrics and tag groups to RouteCardMetricsMapper and RouteTagGroupMapper, and turns any
 * parse failure into an empty list.
 */
package com.talvedor.lushu.android.features.home

import android.content.Context
import android.util.Log
import com.talvedor.lushu.android.core.config.AppConfig
import com.talvedor.lushu.android.core.image.ImageAssetSelection
import com.talvedor.lushu.android.core.image.ImageVariantTarget
import com.talvedor.lushu.android.core.network.JsonUtils
import com.talvedor.lushu.android.core.network.RouteCardMetricsMapper
import com.talvedor.lushu.android.core.network.RouteTagGroupMapper
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

object HomeFeaturedSnapshot {
    private const val PREFS = "home_featured_snapshot"
    /**
     * 86,400,000 ms. A snapshot exactly this old is still accepted.
     */
    private const val MAX_AGE_MS = 24L * 60L * 60L * 1000L

    fun read(context: Context): List<HomeRouteItem> =
        decode(
            raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("v1", null),
            now = System.currentTimeMillis(),
        )

    fun save(context: Context, routes: List<HomeRouteItem>) {
        // An empty list never overwrites the stored snapshot, so the previous one stays readable
        // until it ages out.
        if (routes.isEmpty()) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("v1", encode(routes, System.currentTimeMillis()))
            .apply()
    }

    internal fun encode(routes: List<HomeRouteItem>, savedAt: Long): String = buildJsonObject {
        put("savedAt", savedAt)
        put("routes", buildJsonArray {
            // The kind filter runs before take(8), so non-route items do not use up any of the
            // eight slots.
            routes
                .filter { it.kind == HomeRecommendKind.Route }
                .take(8)
                .forEach { route ->
                    add(buildJsonObject {
                        put("id", route.id)
                        put("title", route.title)
                        put("subtitle", route.subtitle)
                        put("priceText", route.priceText)
                        put("isFree", route.isFree)
                        put("explicitPricing", route.hasExplicitPricing)
                        route.region?.let { put("region", it) }
                        // Only the cover's preferred URL can become image, and only when it passes
                        // publicImage.
                        route.coverImage?.preferredUrl?.takeIf(::publicImage)?.let { put("image", it) }
                        (route.coverImage?.fallbackUrl ?: route.coverURL)?.takeIf(::publicImage)?.let {
                            put("fallbackImage", it)
                        }
                        // Metrics are written only when present, with available always set to true
                        // and version omitted when null.
                        route.metrics?.let { metrics ->
                            put("metrics", buildJsonObject {
                                put("available", true)
                                put("routeId", metrics.routeId)
                                put("distanceMeters", metrics.distanceMeters)
                                put("dayCount", metrics.dayCount)
                                put("poiCount", metrics.poiCount)
                                put("guideWordCount", metrics.guideWordCount)
                                metrics.version?.let { put("version", it) }
                            })
                        }
                        // tagGroups is always written, as an empty array when the route has none.
                        // maxSelections is omitted when null.
                        put("tagGroups", buildJsonArray {
                            route.tagGroups.forEach { group ->
                                add(buildJsonObject {
                                    put("id", group.id)
                                    put("groupCode", group.groupCode)
                                    put("groupName", group.groupName)
                                    put("selectionMode", group.selectionMode)
                                    group.maxSelections?.let { put("maxSelections", it) }
                                    put("tags", buildJsonArray {
                                        group.tags.forEach { tag ->
                                            add(buildJsonObject {
                                                put("id", tag.id)
                                                put("tagCode", tag.tagCode)
                                                put("tagName", tag.tagName)
                                            })
                                        }
                                    })
                                })
                            }
                        })
                    })
                }
        })
    }.toString()

    internal fun decode(raw: String?, now: Long): List<HomeRouteItem> {
        if (raw == null) return emptyList()
        return runCatching {
            val root = Json.parseToJsonElement(raw).jsonObject
            // A missing savedAt, or one that does not read as a Long, yields an empty list before
            // any route is looked at.
            val savedAt = root["savedAt"]?.jsonPrimitive?.longOrNull ?: return emptyList()
            // For example, savedAt = 5,000 and now = 4,999 is rejected as a future time. savedAt =
            // 0 and now = 86,400,000 is exactly one day old and still accepted.
            if (savedAt > now || now - savedAt > MAX_AGE_MS) return emptyList()
            (root["routes"] as? JsonArray).orEmpty()
                .take(8)
                .mapNotNull { element ->
                    val id = JsonUtils.int(element, "id")?.takeIf { it > 0 } ?: return@mapNotNull null
                    val title = JsonUtils.string(element, "title")?.takeIf(String::isNotBlank)
                        ?: return@mapNotNull null
                    // Both URLs are checked again on read, so a stored value that fails
                    // publicImage becomes null here.
                    val image = JsonUtils.string(element, "image")?.takeIf(::publicImage)
                    val fallback = JsonUtils.string(element, "fallbackImage")?.takeIf(::publicImage)
                    // The fallback URL also fills coverURL, so coverURL is null whenever
                    // fallbackImage is missing or rejected. isFree and hasExplicitPricing are true
                    // only when the stored value is literally true.
                    HomeRouteItem(
                        id = id,
                        title = title,
                        subtitle = JsonUtils.string(element, "subtitle").orEmpty(),
                        coverURL = fallback,
                        priceText = JsonUtils.string(element, "priceText").orEmpty(),
                        isFree = JsonUtils.bool(element, "isFree") == true,
                        coverImage = (image ?: fallback)?.let {
                            // coverImage is null only when both URLs are null; otherwise either
                            // side may be null. Width, height and content hash are not stored, so
                            // they stay null.
                            ImageAssetSelection(
                                preferredUrl = image,
                                fallbackUrl = fallback,
                                width = null,
                                height = null,
                                contentHash = null,
                                target = ImageVariantTarget.Card,
                            )
                        },
                        metrics = RouteCardMetricsMapper.parse(element),
                        tagGroups = RouteTagGroupMapper.parse(element),
                        region = JsonUtils.string(element, "region"),
                        hasExplicitPricing = JsonUtils.bool(element, "explicitPricing") == true,
                    )
                }
                .distinctBy { it.id }
        }.getOrElse { error ->
            Log.w("HomeFeaturedSnapshot", "Ignoring invalid snapshot: ${error.javaClass.simpleName}")
            // The distinctBy step above keeps the first entry for each id. Any exception,
            // including a root that is not a JSON object, gives an empty list, and only the
            // exception class name is logged.
            emptyList()
        }
    }

    /**
     * Same rule as the cover cache: the URL must start with AppConfig.IMAGE_BASE_URL and contain
     * neither '?' nor '#'.
     */
    private fun publicImage(url: String): Boolean =
        url.startsWith(AppConfig.IMAGE_BASE_URL) && '?' !in url && '#' !in url
}

/*
 * Turns a JSON update document into an AppUpdateConfig, or null when anything is missing,
 * disabled, malformed or points outside the allowed hosts. parse reads the android section and
 * checks its version and links with allowedHttpsUrl. It then collects per-channel destinations,
 * keeping only those whose links pass the host check or exactly match the channel's native store
 * link. Release notes go through releaseNotes. The small JsonObject readers return null for absent
 * or non-primitive fields instead of throwing, and any exception inside parse also ends in null.
 */
package com.talvedor.lushu.android.core.update

import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

object AppUpdateConfigParser {
    fun parse(source: String): AppUpdateConfig? {
        return runCatching {
            // The returns here leave parse itself because runCatching is inline; malformed JSON
            // throws and becomes null through getOrNull.
            val root = Json.parseToJsonElement(source) as? JsonObject ?: return null
            // Accepts either a bare document or one wrapped as {"data":{"android":...}}; a data
            // object without an android entry falls back to the root.
            val payload = (root["data"] as? JsonObject)?.takeIf { it["android"] != null } ?: root
            val android = payload["android"] as? JsonObject ?: return null
            if (android.boolean("enabled") == false) return null
            val versionCode = android.int("latestVersionCode") ?: android.int("versionCode") ?: return null
            val versionName = (android.string("latestVersionName")?.takeIf { it.isNotBlank() }
                ?: android.string("versionName")).orEmpty().trim()
            val primaryUrl = (android.string("downloadUrl")?.takeIf { it.isNotBlank() }
                ?: android.string("appStoreUrl")).orEmpty().trim()
            val fallbackUrl = android.string("fallbackUrl")?.trim()?.takeIf { it.isNotEmpty() }
            // A version code below 1, an empty name or a primary link failing the host check
            // rejects the whole config, so versionCode 0 yields null.
            if (versionCode < 1 || versionName.isEmpty() || !allowedHttpsUrl(primaryUrl)) return null
            if (fallbackUrl != null && !allowedHttpsUrl(fallbackUrl)) return null
            // Unlike the top-level links, a bad destination is only dropped and does not fail the
            // parse; its link is the first of url, storeUrl and downloadUrl that holds a string.
            val destinations = buildMap {
                (android["destinations"] as? JsonObject)?.let { destinations ->
                    channels.forEach { channel ->
                        val destination = destinations[channel] as? JsonObject ?: return@forEach
                        if (destination.boolean("enabled") == false) return@forEach
                        val url = (destination.string("url")
                            ?: destination.string("storeUrl")
                            ?: destination.string("downloadUrl")
                            ?: "").trim()
                        val fallback = destination.string("fallbackUrl")?.trim()?.takeIf { it.isNotEmpty() }
                        // The official channel must use an allowed https link; other channels may
                        // also use the exact value nativeStoreUrlFor gives for them.
                        val allowed = allowedHttpsUrl(url) || allowedNativeStoreUrl(url, channel)
                        if (allowed && (fallback == null || allowedHttpsUrl(fallback))) {
                            put(channel, UpdateDestination(url, fallback))
                        }
                    }
                }
            }
            val notes = android["releaseNotes"] ?: android["content"] ?: android["description"]
            AppUpdateConfig(
                latestVersionCode = versionCode,
                latestVersionName = versionName,
                title = android.string("title")?.trim()?.takeIf { it.isNotEmpty() } ?: "发现新版本",
                releaseNotes = releaseNotes(notes),
                forceUpdate = android.boolean("forceUpdate") == true,
                minimumSupportedVersionCode = (android.int("minimumSupportedVersionCode") ?: 0).coerceAtLeast(0),
                downloadUrl = primaryUrl,
                fallbackUrl = fallbackUrl,
                destinations = destinations,
            )
        }.getOrNull()
    }

    private fun releaseNotes(value: JsonElement?): List<String> {
        val lines = when (value) {
            is JsonArray -> value.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            is JsonPrimitive -> value.contentOrNull?.lines().orEmpty()
            else -> emptyList()
        }
        // Trims each line, drops blank ones and keeps the first four, so "a\n\n b\nc\nd\ne" yields
        // a, b, c, d.
        return lines.map { it.trim() }.filter { it.isNotEmpty() }.take(4)
    }

    private fun JsonObject.string(name: String): String? = (this[name] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.int(name: String): Int? = (this[name] as? JsonPrimitive)?.intOrNull
    private fun JsonObject.boolean(name: String): Boolean? = (this[name] as? JsonPrimitive)?.booleanOrNull

    private fun allowedNativeStoreUrl(value: String, channel: String): Boolean {
        if (channel == "official") return false
        return value == nativeStoreUrlFor(channel)
    }

    internal fun allowedHttpsUrl(value: String): Boolean = runCatching {
        val url = URI(value)
        if (!url.scheme.equals("https", ignoreCase = true)) return@runCatching false
        let {
            val host = url.host?.lowercase() ?: return@let false
            host in allowedHosts && url.userInfo == null && (url.port == -1 || url.port == 443) && url.fragment == null
        }
    }.getOrDefault(false)

    private val channels = setOf("tencent", "xiaomi", "honor", "huawei", "vivo", "oppo", "official")
    private val allowedHosts = setOf(
        "download.app-vendor.example", "www.app-vendor.example", "sj.qq.com", "a.app.qq.com", "app.mi.com",
        "appgallery.huawei.com", "appgallery.cloud.huawei.com", "appmarket-h5.cloud.honor.com",
        "h5.appstore.vivo.com.cn", "store.oppomobile.com",
    )
}

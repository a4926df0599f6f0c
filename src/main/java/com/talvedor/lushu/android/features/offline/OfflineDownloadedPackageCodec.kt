/*
 * Converts OfflineDownloadedPackage values to and from JSON with a lenient setup that ignores
 * unknown keys, and decoding returns null for null, blank or unserializable text instead of
 * throwing.
 */
package com.talvedor.lushu.android.features.offline

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

internal object OfflineDownloadedPackageCodec {
  private val json = Json {
    ignoreUnknownKeys = true
    isLenient = true
    encodeDefaults = true
    explicitNulls = false
  }

  fun encode(pkg: OfflineDownloadedPackage): String =
    json.encodeToString(OfflineDownloadedPackage.serializer(), pkg)

  fun decode(raw: String?): OfflineDownloadedPackage? {
    if (raw.isNullOrBlank()) return null
    return try {
      json.decodeFromString(OfflineDownloadedPackage.serializer(), raw)
    } catch (_: SerializationException) {
      null
    }
  }
}

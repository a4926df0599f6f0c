/*
 * Turns package indexes into JSON and back. encode writes default values, so formatVersion always
 * appears in the text. decode gives Missing for null or blank text, Malformed when parsing throws
 * SerializationException or IllegalArgumentException, and otherwise Valid with the index.
 */
package com.talvedor.lushu.android.features.offline

import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object OfflinePackageIndexCodec {
    /**
     * Unknown keys are ignored, so an index with extra fields still decodes; explicitNulls off
     * leaves null fields out of encoded text.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
        isLenient = true
    }

    fun encode(index: OfflinePackageIndex): String = json.encodeToString(index)

    fun decode(raw: String?): OfflineIndexDecodeResult {
        val text = raw?.takeIf { it.isNotBlank() } ?: return OfflineIndexDecodeResult.Missing
        return try {
            OfflineIndexDecodeResult.Valid(json.decodeFromString<OfflinePackageIndex>(text))
        } catch (_: SerializationException) {
            OfflineIndexDecodeResult.Malformed
        } catch (_: IllegalArgumentException) {
            OfflineIndexDecodeResult.Malformed
        }
    }
}

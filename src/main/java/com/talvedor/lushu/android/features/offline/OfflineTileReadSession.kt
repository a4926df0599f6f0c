/*
 * Keeps the last decoded route and index alongside the raw strings they came from, re-decoding
 * only when the raw text changes; methods are synchronized, so threads share one cache.
 */
package com.talvedor.lushu.android.features.offline

internal class OfflineTileReadSession {
    private var routeRaw: String? = null
    private var route: OfflineRouteJsonPayload? = null
    private var indexRaw: String? = null
    private var index: OfflineIndexDecodeResult? = null

    @Synchronized
    fun decodeRoute(raw: String): OfflineRouteJsonPayload? {
        // A failed parse is cached as null too, so identical raw text is not parsed again.
        if (raw != routeRaw) {
            route = OfflineRouteJsonParser.parse(raw)
            routeRaw = raw
        }
        return route
    }

    @Synchronized
    fun decodeIndex(raw: String): OfflineIndexDecodeResult {
        if (raw != indexRaw) {
            index = OfflinePackageIndexCodec.decode(raw)
            indexRaw = raw
        }
        // Index is always set alongside indexRaw, so it is non-null here.
        return requireNotNull(index)
    }

    @Synchronized
    fun clear() {
        routeRaw = null
        route = null
        indexRaw = null
        index = null
    }
}

/*
 * Decides whether national overview map data may be cached and whether a cached copy can still be
 * used, and derives the account key it is stored under.
 */
package com.talvedor.lushu.android.features.home.map

import com.talvedor.lushu.android.features.offline.OfflineAccountBinding

internal object HomeOverviewMapCachePolicy {
    const val SCHEMA_VERSION = 1
    /**
     * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
     */
    const val MAX_AGE_MS = 6 * 60 * 60 * 1000L
    const val NATIONAL_MAX_SCALE = 4
    const val FILE_NAME_SUFFIX = "overview-national.json"

    fun accountKeyFromPhone(phone: String?): String? {
        // After trimming, the phone must be exactly 11 digits starting with 1, otherwise no key is
        // produced.
        val safePhone = phone?.trim()?.takeIf { FullPhone.matches(it) } ?: return null
        return OfflineAccountBinding.keyForPhone(safePhone)
    }

    /**
     * A non-positive savedAt or a clock earlier than savedAt is rejected, and an entry exactly
     * MAX_AGE_MS old still counts as usable.
     */
    fun isUsable(schemaVersion: Int, savedAtMs: Long, nowMs: Long): Boolean =
        schemaVersion == SCHEMA_VERSION &&
            savedAtMs > 0L &&
            nowMs >= savedAtMs &&
            nowMs - savedAtMs <= MAX_AGE_MS

    /**
     * Only non-empty results are saved, and only at national zoom: scale 4 with 3 routes persists,
     * but scale 5 or 0 routes does not.
     */
    fun shouldPersist(scale: Int, routeCount: Int): Boolean =
        routeCount > 0 && scale <= NATIONAL_MAX_SCALE

    private val FullPhone = Regex("^1\\d{10}$")
}

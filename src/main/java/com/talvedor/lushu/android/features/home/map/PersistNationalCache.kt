package com.talvedor.lushu.android.features.home.map

import kotlinx.serialization.json.JsonElement

/**
 * Writes the loaded national overview data to this account's cache.
 */
internal fun persistNationalCache(
    store: HomeOverviewMapCacheStore,
    account: String,
    data: JsonElement,
) {
    // Keyed by account, matching the key readCachedData reads with.
    store.write(account, data)
}

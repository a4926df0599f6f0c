package com.talvedor.lushu.android.features.home.map

import kotlinx.serialization.json.JsonElement

/**
 * Returns the cached overview data stored for this account.
 */
internal fun readCachedData(store: HomeOverviewMapCacheStore, account: String): JsonElement? =
    store.read(account)

/*
 * Loads the bundled region asset and shares one parsed copy.
 */
package com.talvedor.lushu.android.features.commerce

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object CommerceRegionAssets {
    /**
     * Only read or written while holding mutex, so concurrent first calls parse once.
     */
    private var cached: CommerceRegions? = null
    private val mutex = Mutex()

    // Parses the bundled region asset once and reuses it afterwards.
    suspend fun load(context: Context): CommerceRegions = mutex.withLock {
        // The value is cached only after a successful parse, so a failed read leaves it null and
        // the next call retries.
        cached ?: context.assets.open("commerce/china-areas.json").bufferedReader().use { CommerceRegions(it.readText()) }.also { cached = it }
    }
}

/*
 * Moves a trimmed keyword to the front of history, drops its duplicate and keeps ten entries.
 */
package com.talvedor.lushu.android.features.search

object SearchHistoryPolicy {
    fun add(existing: List<String>, keyword: String): List<String> {
        val normalized = keyword.trim()
        if (normalized.isEmpty()) return existing.take(10)
        return (listOf(normalized) + existing.filterNot { it == normalized }).take(10)
    }
}

/*
 * Pairs each suggestion kind with its wire string and display label.
 */
package com.talvedor.lushu.android.features.search

enum class SearchSuggestionType(val wireValue: String, val label: String) {
    Route(wireValue = "route", label = "线路"),
    Poi(wireValue = "poi", label = "游玩点"),
    Destination(wireValue = "destination", label = "目的地");

    companion object {
        /**
         * Matches wireValue exactly and case-sensitively; null or unknown strings return null
         * instead of throwing.
         */
        fun fromWire(value: String?): SearchSuggestionType? = entries.firstOrNull { it.wireValue == value }
    }
}

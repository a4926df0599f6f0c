/*
 * Represents one search suggestion: its kind, id, display text and optional cover image, plus
 * nullable route, day, point-of-interest and destination fields.
 */
package com.talvedor.lushu.android.features.search

import com.talvedor.lushu.android.core.network.RouteCardMetrics

/**
 * Callers may omit metrics and target, which default to null.
 */
data class SearchSuggestionItem(
    val type: SearchSuggestionType,
    val resultId: String,
    val title: String,
    val subtitle: String,
    val coverUrl: String?,
    val routeId: Int?,
    val routeTitle: String?,
    val dayIndex: Int?,
    val poiId: String?,
    val destinationName: String?,
    val metrics: RouteCardMetrics? = null,
    val target: SearchResultTarget? = null,
)

/*
 * Immutable road-condition detail holding text, optional image URL, update time and comments.
 */
package com.talvedor.lushu.android.features.roadconditions

data class RoadConditionItem(
    val id: String,
    val title: String,
    val content: String,
    val imageURL: String?,
    val updatedAt: String,
    val comments: List<RoadConditionComment>,
)

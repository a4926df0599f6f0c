/*
 * Plain data for one journey detail entry, with an optional image URL.
 */
package com.talvedor.lushu.android.features.routedetail.journey

data class JourneyDetailPoint(
    val id: String,
    val title: String,
    val description: String,
    val imageUrl: String?,
    val lightSeq: Int,
)

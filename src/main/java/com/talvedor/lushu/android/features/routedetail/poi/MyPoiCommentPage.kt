/*
 * Carries one page of parsed place comments with its paging position.
 */
package com.talvedor.lushu.android.features.routedetail.poi

data class MyPoiCommentPage(
    val items: List<MyPoiComment>,
    val page: Int,
    val totalPages: Int,
)

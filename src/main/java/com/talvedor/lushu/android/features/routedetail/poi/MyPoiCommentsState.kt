/*
 * Snapshot of a paged comment list, its loading flag and error text.
 */
package com.talvedor.lushu.android.features.routedetail.poi

data class MyPoiCommentsState(val items: List<MyPoiComment> = emptyList(), val loading: Boolean = false, val page: Int = 0, val totalPages: Int = 1, val error: String? = null)

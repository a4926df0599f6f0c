/*
 * Parses page envelopes and folds them into SectionState, keeping the first item seen for each id.
 * The parsed currentPage is never below the requested page. A missing total falls back to the
 * requested page, which ends paging.
 */
package com.talvedor.lushu.android.features.listings

import com.talvedor.lushu.android.core.network.JsonUtils
import kotlinx.serialization.json.JsonElement

internal const val LISTINGS_PAGE_SIZE = 20

/** Normalizes a backend page envelope into a [ListingsPage]. */
fun parseListingsPage(
    data: JsonElement?,
    requestedPage: Int,
    kind: ListingKind,
): ListingsPage = ListingsPage(
    items = JsonUtils.array(data).mapNotNull { mapListingItem(it, kind) },
    currentPage = JsonUtils.int(data, "currPage", "currentPage", "page")
        .let { current -> maxOf(current ?: requestedPage, requestedPage) },
    totalPages = JsonUtils.int(data, "totalPage", "totalPages", "pages") ?: requestedPage,
)

/** Builds the section state from a first page; items are de-duplicated by id. */
fun listingsStateAfterFirstPage(page: ListingsPage): ListingsViewModel.SectionState {
    val uniqueItems = page.items.distinctBy { it.id }
    // totalPages is raised to at least currentPage, so a total of 2 with current page 3 becomes 3
    // and hasMorePages turns false.
    return ListingsViewModel.SectionState(
        items = uniqueItems,
        loaded = true,
        currentPage = page.currentPage,
        totalPages = maxOf(page.totalPages, page.currentPage),
    )
}

/** Appends a next page to the current items, de-duplicated by id. */
fun listingsStateAfterNextPage(
    current: ListingsViewModel.SectionState,
    page: ListingsPage,
): ListingsViewModel.SectionState = current.copy(
    items = (current.items + page.items).distinctBy { it.id },
    currentPage = page.currentPage,
    totalPages = maxOf(page.totalPages, page.currentPage),
    isLoadingMore = false,
    loadMoreError = null,
)

fun ListingsViewModel.SectionState.hasMorePages(): Boolean =
    loaded && currentPage < totalPages

/**
 * Unlike hasMorePages, this also requires that no load is running and no load-more error is
 * recorded, so it stays false until loadMoreError is cleared.
 */
fun ListingsViewModel.SectionState.shouldLoadMore(): Boolean =
    loaded && !isLoading && !isLoadingMore && loadMoreError == null && currentPage < totalPages

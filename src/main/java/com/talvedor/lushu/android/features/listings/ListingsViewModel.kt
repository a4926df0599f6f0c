/*
 * Keeps two paged listing sections, activities and benefits, as observable state for the UI. Both
 * sections share the same generic steps, each given the section's state flow and its fetch
 * function. loadFirstPage requests page 1, loadNextPage asks for the page after currentPage, and
 * retry repeats whichever of the two failed. Benefit prices are looked up one item at a time after
 * the list has loaded, with at most two lookups running at once, and are written into the benefits
 * list by id.
 */
package com.talvedor.lushu.android.features.listings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.BackendResponse
import com.talvedor.lushu.android.core.network.userVisibleMessage
import com.talvedor.lushu.android.features.commerce.CommerceRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class ListingsViewModel(application: Application) : AndroidViewModel(application) {
    private val _activities = MutableStateFlow(SectionState())
    val activities: StateFlow<SectionState> = _activities

    private val _benefits = MutableStateFlow(SectionState())
    val benefits: StateFlow<SectionState> = _benefits
    /**
     * Holds ids whose price lookup has started. Ids are only ever added and never removed, so each
     * id is looked up at most once per ViewModel, even when the lookup fails.
     */
    private val priceRequests = mutableSetOf<String>()

    // Limits how many benefit price lookups run at the same time.
    private val priceConcurrency = Semaphore(permits = 2)

    /**
     * error records a first-page failure and loadMoreError records a later-page failure, which
     * lets retry tell them apart. currentPage 0 means no page has loaded yet.
     */
    data class SectionState(
        val items: List<ListingItem> = emptyList(),
        val isLoading: Boolean = false,
        val error: String? = null,
        val loaded: Boolean = false,
        val currentPage: Int = 0,
        val totalPages: Int = 1,
        val isLoadingMore: Boolean = false,
        val loadMoreError: String? = null
    )

    fun loadActivities() = loadFirstPage(_activities, ListingKind.Activity, ::fetchActivities)

    fun loadMoreActivities() = loadNextPage(_activities, ListingKind.Activity, ::fetchActivities)

    fun retryActivities() = retry(_activities, ListingKind.Activity, ::fetchActivities)

    fun loadBenefits() = loadFirstPage(_benefits, ListingKind.Benefit, ::fetchBenefits)

    fun loadMoreBenefits() = loadNextPage(_benefits, ListingKind.Benefit, ::fetchBenefits)

    fun retryBenefits() = retry(_benefits, ListingKind.Benefit, ::fetchBenefits)

    fun loadBenefitPrice(id: String) {
        // Ids that are not numbers or are not positive, such as "abc" or "0", return here before
        // they are recorded.
        val productId = id.toIntOrNull()?.takeIf { it > 0 } ?: return
        // add returns false if the id is already present, so calling this again for the same item
        // starts no second lookup.
        if (!priceRequests.add(id)) return
        viewModelScope.launch {
            try {
                // The permit covers only the request and the formatting. The state update runs
                // after the permit is released.
                val priceText = priceConcurrency.withPermit {
                    // currentToken always returns null, so no token is supplied for this request.
                    val product = CommerceRepository(getApplication(), currentToken = { null })
                        .configuration(productId)
                    benefitPriceText(product)
                }
                // Maps over the list that is current when the price arrives, so pages loaded in
                // the meantime are kept.
                _benefits.update { state ->
                    state.copy(items = state.items.map { item ->
                        if (item.id == id) item.copy(priceText = priceText) else item
                    })
                }
            } catch (error: CancellationException) {
                // Rethrown so that cancelling viewModelScope stops the coroutine instead of being
                // swallowed by the general catch below.
                throw error
            } catch (_: Exception) {
                // A missing price is not shown as an error.
            }
        }
    }

    internal suspend fun fetchActivities(page: Int): BackendResponse {
        // Page size is fixed at 20, and fetchBenefits uses the same size.
        return ApiClient.service(getApplication()).selfDrivingList(page, 20)
    }

    internal suspend fun fetchBenefits(page: Int): BackendResponse {
        return ApiClient.service(getApplication()).partnersList(page, 20)
    }

    private suspend fun fetchPage(
        kind: ListingKind,
        page: Int,
        fetch: suspend (Int) -> BackendResponse
    ): Result<ListingsPage> = runCatching {
        val response = fetch(page)
        // An unsuccessful response throws here with the backend's message. runCatching turns that
        // into a failed Result, so it reaches the same onFailure path as a network error.
        check(response.isSuccess) { response.displayMessage }
        parseListingsPage(response.data, page, kind)
    }

    private fun loadFirstPage(
        target: MutableStateFlow<SectionState>,
        kind: ListingKind,
        fetch: suspend (Int) -> BackendResponse
    ) {
        // Skips the call while a first load is running or after one has succeeded. A failed load
        // resets loaded to false, which lets retry come back through here.
        if (target.value.isLoading || target.value.loaded) return
        target.value = target.value.copy(isLoading = true, error = null)
        viewModelScope.launch {
            // Replaces the whole state, so a failure also resets items and paging to their
            // defaults.
            target.value = fetchPage(kind, 1, fetch).fold(
                onSuccess = { page ->
                    listingsStateAfterFirstPage(page)
                },
                onFailure = { error ->
                    SectionState(error = error.userVisibleMessage("加载失败"), loaded = false)
                }
            )
        }
    }

    private fun loadNextPage(
        target: MutableStateFlow<SectionState>,
        kind: ListingKind,
        fetch: suspend (Int) -> BackendResponse
    ) {
        // The page number comes from this snapshot, so currentPage 2 requests page 3.
        val current = target.value
        if (!current.shouldLoadMore()) return
        target.value = current.copy(isLoadingMore = true)
        viewModelScope.launch {
            fetchPage(kind, current.currentPage + 1, fetch).fold(
                onSuccess = { page ->
                    target.value = listingsStateAfterNextPage(target.value, page)
                },
                onFailure = { error ->
                    target.value = target.value.copy(
                        isLoadingMore = false,
                        loadMoreError = error.userVisibleMessage("加载失败")
                    )
                }
            )
        }
    }

    private fun retry(
        target: MutableStateFlow<SectionState>,
        kind: ListingKind,
        fetch: suspend (Int) -> BackendResponse
    ) {
        val state = target.value
        when {
            // A first-page error takes precedence over a load-more error.
            state.error != null -> loadFirstPage(target, kind, fetch)
            state.loadMoreError != null -> {
                // The load-more error is cleared before asking for the next page again.
                target.value = state.copy(loadMoreError = null)
                loadNextPage(target, kind, fetch)
            }
        }
    }
}

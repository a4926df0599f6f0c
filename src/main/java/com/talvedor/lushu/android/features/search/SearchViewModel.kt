/*
 * Holds a search screen's state in one StateFlow and drives it from network calls and a local
 * history store. Typing goes through updateKeyword, which clears old results and starts a
 * debounced suggestion request. search then picks between a grouped search over all resource types
 * and a route/guide search filtered by season or region, and loadMore or loadMoreGroup append
 * further pages. Each request runs in viewModelScope as a tracked Job that newer actions cancel,
 * and late responses are dropped when the keyword or filters no longer match. History words are
 * stored as a JSON array in SharedPreferences, capped at ten, while hot words, regions and
 * recommendations load once with guards against repeat requests.
 */
package com.talvedor.lushu.android.features.search

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.JsonUtils
import com.talvedor.lushu.android.core.network.userVisibleMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * Extends AndroidViewModel so that getApplication() can supply the Context each ApiClient.service
 * call needs.
 */
class SearchViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * A private preferences file that holds only the history list, stored under HISTORY_KEY.
     */
    private val historyPreferences = application.getSharedPreferences(
        "search_history",
        Context.MODE_PRIVATE
    )
    /**
     * Every update reads the current value, copies it and writes it back. viewModelScope runs on
     * the main dispatcher, so these read-copy-write steps never interleave.
     */
    private val _uiState = MutableStateFlow(SearchUiState())
    val uiState: StateFlow<SearchUiState> = _uiState
    /**
     * Cancelled by resetToBrowse, updateKeyword and search, so a newer search or edit replaces an
     * older request instead of racing it.
     */
    private var searchJob: Job? = null
    private var suggestionJob: Job? = null
    /**
     * Shared by loadMore and loadMoreGroup. Neither cancels the other; the isLoadingMore check
     * keeps a second page request from starting while one is pending.
     */
    private var loadMoreJob: Job? = null
    /**
     * Set only after a successful fetch, so a failed load can be retried, while isLoadingRegions
     * blocks a second request during the first.
     */
    private var discoveryRegionsLoaded = false
    /**
     * Set before the request and cleared again on failure. A later call therefore retries after an
     * error, but never refetches after a success.
     */
    private var noResultRecommendationsRequested = false

    fun loadHistory() {
        // Malformed JSON or any other read error gives an empty history rather than a crash.
        val words = runCatching {
            val array = JSONArray(historyPreferences.getString(HISTORY_KEY, "[]"))
            (0 until array.length()).mapNotNull {
                // Blank entries are dropped, so a stored value like ["a","","b"] loads as [a, b].
                array.optString(it).takeIf(String::isNotBlank)
            }
        }.getOrDefault(emptyList())
        // Capped at ten, the same limit updateHistory applies when writing.
        _uiState.value = _uiState.value.copy(historyWords = words.take(10))
    }

    fun removeHistory(word: String) {
        // Removes every entry equal to the word, then persists the shorter list.
        updateHistory(_uiState.value.historyWords.filterNot { it == word })
    }

    fun clearHistory() {
        updateHistory(emptyList())
    }

    /**
     * Cancels all three jobs so that no late response writes results back into the cleared state.
     * History, hot words and regions are left as they are.
     */
    fun resetToBrowse() {
        searchJob?.cancel()
        loadMoreJob?.cancel()
        suggestionJob?.cancel()
        _uiState.value = _uiState.value.copy(
            keyword = "",
            selectedSeason = null,
            region = "",
            suggestions = emptyList(),
            isLoadingSuggestions = false,
            keywordError = null,
            results = emptyList(),
            groupedResults = null,
            totalCount = null,
            currentPage = 1,
            totalPages = 1,
            isLoadingMore = false,
            hasSearched = false,
            isSearching = false,
            searchError = null,
        )
    }

    fun loadHotWords() {
        val state = _uiState.value
        // Returns early while a request is in flight, or once any hot words exist. An empty
        // successful response therefore allows a later refetch.
        if (state.isLoadingHotWords || state.hotWords.isNotEmpty()) {
            return
        }
        _uiState.value = state.copy(isLoadingHotWords = true)
        viewModelScope.launch {
            runCatching {
                ApiClient.service(getApplication()).hotSearchWords().also {
                    if (!it.isSuccess) {
                        // error() throws inside runCatching, so a response that is not successful
                        // takes the same failure path as a network exception.
                        error(it.displayMessage)
                    }
                }.data
            }.onSuccess { data ->
                _uiState.value = _uiState.value.copy(
                    hotWords = JsonUtils.array(data).mapNotNull { item ->
                        JsonUtils.string(item, "keyword", "title", "name")
                    }.distinct(),
                    isLoadingHotWords = false,
                )
            }.onFailure {
                // On failure, hotWords stays empty and the flag is cleared, so the next call tries
                // again.
                _uiState.value = _uiState.value.copy(isLoadingHotWords = false)
            }
        }
    }

    fun loadDiscoveryRegions() {
        val state = _uiState.value
        if (discoveryRegionsLoaded || state.isLoadingRegions) {
            return
        }
        // A previous discovery error is cleared when a retry starts.
        _uiState.value = state.copy(isLoadingRegions = true, discoveryError = null)
        viewModelScope.launch {
            runCatching {
                ApiClient.service(getApplication()).discoveryRegions().also {
                    if (!it.isSuccess) {
                        error(it.displayMessage)
                    }
                }.data
            }.onSuccess { data ->
                discoveryRegionsLoaded = true
                _uiState.value = _uiState.value.copy(
                    regions = SearchDiscoveryPolicy.regions(data),
                    isLoadingRegions = false,
                    discoveryError = null,
                )
            }.onFailure {
                // Leaves any regions already in state untouched and only shows the retry hint.
                _uiState.value = _uiState.value.copy(
                    isLoadingRegions = false,
                    discoveryError = "游玩方向暂时没加载出来，可稍后重试",
                )
            }
        }
    }

    fun loadNoResultRecommendations() {
        if (noResultRecommendationsRequested) {
            return
        }
        // Marked before launching, so repeated calls while the request is pending do not start
        // duplicates.
        noResultRecommendationsRequested = true
        viewModelScope.launch {
            runCatching {
                ApiClient.service(getApplication())
                    .recommendsList(page = 1, limit = 6)
                    .also { if (!it.isSuccess) error(it.displayMessage) }
                    .data
            }.onSuccess { data ->
                _uiState.value = _uiState.value.copy(
                    recommendations = SearchRouteMapper.recommendations(data),
                )
            }.onFailure {
                // Reset so that a later call can retry; recommendations stay at their previous
                // value.
                noResultRecommendationsRequested = false
            }
        }
    }

    /**
     * Any edit discards earlier results and the season filter. The region filter is kept.
     */
    fun updateKeyword(value: String) {
        searchJob?.cancel()
        loadMoreJob?.cancel()
        _uiState.value = _uiState.value.copy(
            keyword = value,
            selectedSeason = null,
            results = emptyList(),
            groupedResults = null,
            totalCount = null,
            currentPage = 1,
            totalPages = 1,
            isLoadingMore = false,
            hasSearched = false,
            searchError = null,
        )
        // Cancelling here restarts the debounce on each keystroke, so only a pause longer than
        // SUGGESTION_DEBOUNCE_MILLISECONDS sends a request.
        suggestionJob?.cancel()
        // The trimmed form is sent and later compared for staleness, while validation at the next
        // step sees the raw value.
        val normalizedKeyword = value.trim()
        if (normalizedKeyword.isEmpty()) {
            _uiState.value = _uiState.value.copy(suggestions = emptyList(), isLoadingSuggestions = false, keywordError = null)
            return
        }
        // A validation message blocks the suggestion request and is shown in place of suggestions.
        SearchDiscoveryPolicy.keywordValidationMessage(value)?.let { message ->
            _uiState.value = _uiState.value.copy(
                suggestions = emptyList(),
                isLoadingSuggestions = false,
                keywordError = message,
            )
            return
        }
        suggestionJob = viewModelScope.launch {
            delay(SUGGESTION_DEBOUNCE_MILLISECONDS)
            // The loading flag is raised only after the debounce delay survives, so fast typing
            // does not flicker a spinner.
            _uiState.value = _uiState.value.copy(isLoadingSuggestions = true, keywordError = null)
            val result = runCatching {
                ApiClient.service(getApplication())
                    .searchSuggestions(
                        keyword = normalizedKeyword,
                        types = SearchDiscoveryPolicy.DEFAULT_TYPES,
                        limit = 8,
                    )
                    .also { if (!it.isSuccess) error(it.displayMessage) }
                    .data
            }
            // A response is applied only if the trimmed keyword still matches and no search has
            // started since; otherwise it is dropped silently.
            if (_uiState.value.keyword.trim() == normalizedKeyword && !_uiState.value.hasSearched) {
                _uiState.value = result.fold(
                    onSuccess = { data ->
                        _uiState.value.copy(
                            suggestions = SearchDiscoveryPolicy.suggestions(data),
                            isLoadingSuggestions = false,
                            keywordError = null,
                        )
                    },
                    onFailure = {
                        _uiState.value.copy(
                            suggestions = emptyList(),
                            isLoadingSuggestions = false,
                            keywordError = "相关搜索词暂时没加载出来，可直接搜索",
                        )
                    },
                )
            }
        }
    }

    fun selectSeason(season: RouteSeason) {
        // Re-selecting the same season after a search is a no-op. Before any search, the same
        // selection still runs one.
        if (_uiState.value.selectedSeason == season && _uiState.value.hasSearched) return
        _uiState.value = _uiState.value.copy(selectedSeason = season)
        // Runs search with the current keyword and the new filter.
        search()
    }

    fun selectRegion(region: String) {
        // Same rule as selectSeason, applied to the region filter.
        if (_uiState.value.region == region && _uiState.value.hasSearched) return
        _uiState.value = _uiState.value.copy(region = region)
        search()
    }

    /**
     * A blank keyword still searches, but it always takes the route/guide branch, because
     * shouldSearchAllResources needs a non-empty keyword.
     */
    fun search(keyword: String = _uiState.value.keyword) {
        val cleanKeyword = keyword.trim()
        suggestionJob?.cancel()
        if (cleanKeyword.isNotEmpty()) {
            // Only non-blank keywords enter history. The merged list is capped at ten by
            // updateHistory.
            updateHistory(SearchHistoryPolicy.add(_uiState.value.historyWords, cleanKeyword))
        }
        searchJob?.cancel()
        loadMoreJob?.cancel()
        // Results and paging are reset before the request, so a failure or parse error leaves an
        // empty list with page 1 of 1.
        _uiState.value = _uiState.value.copy(
            keyword = cleanKeyword,
            suggestions = emptyList(),
            isLoadingSuggestions = false,
            keywordError = null,
            results = emptyList(),
            groupedResults = null,
            totalCount = null,
            currentPage = 1,
            totalPages = 1,
            isLoadingMore = false,
            hasSearched = true,
            isSearching = true,
            searchError = null,
        )
        searchJob = viewModelScope.launch {
            // A plain keyword search covers all resource types; season or region filters search route guides only.
            val shouldSearchAllResources = cleanKeyword.isNotEmpty() &&
                _uiState.value.selectedSeason == null &&
                _uiState.value.region.isBlank()
            val result = runCatching {
                // When validation fails here, require throws before any network call, and the
                // failure branch shows the result of userVisibleMessage.
                require(
                    !shouldSearchAllResources ||
                        SearchDiscoveryPolicy.normalizedKeyword(cleanKeyword) != null
                ) { "搜索词请控制在 50 个字以内" }
                ApiClient.service(getApplication())
                    .let { service ->
                        if (shouldSearchAllResources) {
                            service.searchResults(cleanKeyword)
                        } else {
                            service.searchRoutesGuides(
                                keyword = cleanKeyword,
                                season = _uiState.value.selectedSeason?.wireValue ?: 0,
                                region = _uiState.value.region,
                            )
                        }
                    }
                    .also { if (!it.isSuccess) error(it.displayMessage) }
                    .data
            }
            _uiState.value = result.fold(
                onSuccess = { data ->
                    if (shouldSearchAllResources) {
                        // Parse errors become null here, so a malformed grouped payload gets its
                        // own message instead of reaching onFailure.
                        val groupedResults = runCatching { GroupedSearchMapper.parse(data) }.getOrNull()
                        if (groupedResults == null) {
                            _uiState.value.copy(isSearching = false, searchError = "搜索结果没加载出来，请重试")
                        } else {
                            // results and the paging fields mirror the routes section, so paging
                            // in grouped mode follows routes.
                            _uiState.value.copy(
                                results = groupedResults.routes.items,
                                groupedResults = groupedResults,
                                totalCount = groupedResults.routes.total,
                                currentPage = groupedResults.routes.page,
                                totalPages = groupedResults.routes.totalPages,
                                isSearching = false,
                            )
                        }
                    } else {
                        // Route items that SearchRouteMapper.route cannot map are dropped.
                        val pageInfo = SearchRouteMapper.pageInfo(data)
                        _uiState.value.copy(
                            results = JsonUtils.array(data).mapNotNull(SearchRouteMapper::route),
                            totalCount = pageInfo.total,
                            currentPage = pageInfo.currentPage,
                            totalPages = pageInfo.totalPages,
                            isSearching = false,
                        )
                    }
                },
                onFailure = { error ->
                    _uiState.value.copy(
                        results = emptyList(),
                        isSearching = false,
                        searchError = error.userVisibleMessage("搜索失败，请重试"),
                    )
                },
            )
        }
    }

    fun loadMore() {
        val state = _uiState.value
        // In grouped mode, paging is delegated to the routes section.
        if (state.groupedResults != null) {
            loadMoreGroup(SearchSuggestionType.Route)
            return
        }
        // Stops when there is no search, one is running, a page is already loading, or the last
        // page is reached; for example, currentPage 2 with totalPages 2 returns here.
        if (!state.hasSearched || state.isSearching || state.isLoadingMore || state.currentPage >= state.totalPages) return
        val nextPage = state.currentPage + 1
        // Keyword and filters are captured now and used both for the request and for the staleness
        // check after it.
        val keyword = state.keyword
        val season = state.selectedSeason?.wireValue ?: 0
        val region = state.region
        _uiState.value = _uiState.value.copy(isLoadingMore = true)
        loadMoreJob = viewModelScope.launch {
            val result = runCatching {
                ApiClient.service(getApplication())
                    .searchRoutesGuides(
                        keyword = keyword,
                        season = season,
                        region = region,
                        page = nextPage,
                    )
                    .also { if (!it.isSuccess) error(it.displayMessage) }
                    .data
            }
            val currentState = _uiState.value
            // Drops the page if the keyword, season or region changed while it loaded. The actions
            // that change them also reset isLoadingMore.
            if (
                currentState.keyword != keyword ||
                (currentState.selectedSeason?.wireValue ?: 0) != season ||
                currentState.region != region
            ) {
                return@launch
            }
            _uiState.value = result.fold(
                onSuccess = { data ->
                    val pageInfo = SearchRouteMapper.pageInfo(data)
                    val appended = (currentState.results + JsonUtils.array(data).mapNotNull(SearchRouteMapper::route))
                        .distinctBy { it.id }
                    currentState.copy(
                        results = appended,
                        totalCount = pageInfo.total ?: currentState.totalCount,
                        currentPage = nextPage,
                        totalPages = pageInfo.totalPages,
                        isLoadingMore = false,
                    )
                },
                onFailure = { currentState.copy(isLoadingMore = false) },
            )
        }
    }

    fun loadMoreGroup(type: SearchSuggestionType) {
        val state = _uiState.value
        val grouped = state.groupedResults ?: return
        val section = when (type) {
            SearchSuggestionType.Destination -> grouped.destinations
            SearchSuggestionType.Route -> grouped.routes
            SearchSuggestionType.Poi -> grouped.pois
        }
        // Paging is checked per section, so one exhausted section does not block the others.
        if (state.isSearching || state.isLoadingMore || section.page >= section.totalPages) return
        val keyword = state.keyword
        val nextPage = section.page + 1
        _uiState.value = state.copy(isLoadingMore = true)
        loadMoreJob = viewModelScope.launch {
            val result = runCatching {
                ApiClient.service(getApplication())
                    .searchResults(
                        keyword = keyword,
                        routePage = if (type == SearchSuggestionType.Route) nextPage else 1,
                        routeLimit = if (type == SearchSuggestionType.Route) 10 else 1,
                        poiPage = if (type == SearchSuggestionType.Poi) nextPage else 1,
                        poiLimit = if (type == SearchSuggestionType.Poi) 10 else 1,
                        destinationPage = if (type == SearchSuggestionType.Destination) nextPage else 1,
                        destinationLimit = if (type == SearchSuggestionType.Destination) 10 else 1,
                    )
                    .also { if (!it.isSuccess) error(it.displayMessage) }
                    .data
            }.mapCatching(GroupedSearchMapper::parse)
            val currentState = _uiState.value
            val currentGrouped = currentState.groupedResults ?: return@launch
            // Grouped results exist only for unfiltered keyword searches, so a changed keyword or
            // a newly set filter makes this page stale.
            if (currentState.keyword != keyword || currentState.selectedSeason != null || currentState.region.isNotBlank()) return@launch
            _uiState.value = result.fold(
                onSuccess = { loadedGroup ->
                    val merged = when (type) {
                        // The merged section takes the newly loaded paging fields (page,
                        // totalPages, total) and appends items deduplicated by resultId, keeping
                        // the earlier entries.
                        SearchSuggestionType.Destination -> currentGrouped.copy(
                            destinations = loadedGroup.destinations.copy(
                                items = (currentGrouped.destinations.items + loadedGroup.destinations.items).distinctBy { it.resultId },
                            ),
                        )
                        SearchSuggestionType.Route -> currentGrouped.copy(
                            routes = loadedGroup.routes.copy(
                                items = (currentGrouped.routes.items + loadedGroup.routes.items).distinctBy { it.id },
                            ),
                        )
                        SearchSuggestionType.Poi -> currentGrouped.copy(
                            pois = loadedGroup.pois.copy(
                                items = (currentGrouped.pois.items + loadedGroup.pois.items).distinctBy { it.resultId },
                            ),
                        )
                    }
                    currentState.copy(
                        results = merged.routes.items,
                        groupedResults = merged,
                        currentPage = merged.routes.page,
                        totalPages = merged.routes.totalPages,
                        isLoadingMore = false,
                    )
                },
                onFailure = { currentState.copy(isLoadingMore = false) },
            )
        }
    }

    private fun updateHistory(words: List<String>) {
        val storedWords = words.take(10)
        // apply() writes asynchronously, but the state update below is immediate, so the UI never
        // waits on storage.
        historyPreferences.edit().putString(HISTORY_KEY, JSONArray(storedWords).toString()).apply()
        _uiState.value = _uiState.value.copy(historyWords = storedWords)
    }

    private companion object {
        /**
         * Preference key for the JSON array of history words.
         */
        const val HISTORY_KEY = "words"
        /**
         * Delay in milliseconds between the last keystroke and the suggestion request.
         */
        const val SUGGESTION_DEBOUNCE_MILLISECONDS = 300L
    }
}

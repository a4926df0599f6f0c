package com.talvedor.lushu.android.features.home

import com.talvedor.lushu.android.core.network.JsonUtils
import com.talvedor.lushu.android.core.network.userVisibleMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonElement

/**
 * Loads one content section (recommended routes / featured spots). Each section has its own state
 * and failure handling, so a failed section shows a local error instead of failing the whole home.
 */
internal suspend fun HomeViewModel.loadSection(
    target: MutableStateFlow<HomeViewModel.SectionState>,
    fetch: suspend () -> JsonElement?,
    mapper: (JsonElement) -> HomeRouteItem?,
    pageSize: Int? = null,
) {
    // Only fetch() is inside runCatching; an exception from the mapper or JsonUtils.array is not
    // caught here. hasMore counts raw objects before null and duplicate items are dropped. With
    // pageSize 20, a page of 20 gives true even if some are later removed, and 12 gives false.
    // Without a pageSize it is always false.
    runCatching { fetch() }
        .fold(
            onSuccess = { data ->
                val objects = JsonUtils.array(data)
                target.value =
                    HomeViewModel.SectionState(
                        items = objects.mapNotNull(mapper).distinctBy { it.stableKey },
                        isLoading = false,
                        // A full page means there may be more; a short page means this is the last one.
                        hasMore = if (pageSize != null) objects.size >= pageSize else false,
                        hasLoaded = true,
                    )
                reconcileFeaturedCovers()
            },
            onFailure = { error ->
                target.value =
                    HomeViewModel.SectionState(
                        isLoading = false,
                        error = error.userVisibleMessage("加载失败"),
                        hasLoaded = true,
                    )
                reconcileFeaturedCovers()
            },
        )
}

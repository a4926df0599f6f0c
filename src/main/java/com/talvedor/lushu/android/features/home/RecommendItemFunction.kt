package com.talvedor.lushu.android.features.home

import kotlinx.serialization.json.JsonElement

/** Function reference to [HomeViewModel.recommendItem] on the given receiver. */
internal class RecommendItemFunction(
    private val receiver: HomeViewModel,
) : (JsonElement) -> HomeRouteItem? {
    /**
     * Each element is mapped by the receiver, so the mapping uses that view model instance.
     */
    override fun invoke(element: JsonElement): HomeRouteItem? = receiver.recommendItem(element)
}

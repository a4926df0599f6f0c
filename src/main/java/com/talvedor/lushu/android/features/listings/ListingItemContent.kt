/*
 * Renders one lazy-list row from the item at index, which must lie within items; registration is
 * shown only for Activity listings.
 */
package com.talvedor.lushu.android.features.listings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/** 懒列表条目：进入组合时上报曝光，并渲染 `ListingCard`。 */
@Composable
context(scope: LazyItemScope)
private fun ListingItemContent(
    index: Int,
    items: List<ListingItem>,
    onItemVisible: (String) -> Unit,
    kind: ListingKind,
    onItemClick: (String) -> Unit,
) {
    val item = items[index]
    val itemId = item.id
    // Keyed on the id, so recomposing with the same item does not report again; a new id here
    // reports once.
    LaunchedEffect(itemId) { onItemVisible(item.id) }
    ListingCard(item = item, showRegistration = kind == ListingKind.Activity) { onItemClick(item.id) }
}

/*
 * Click handler that passes the listing's id, converted with toInt, to onDisplay each time it
 * runs.
 */
package com.talvedor.lushu.android.features.benefits

import com.talvedor.lushu.android.features.listings.ListingItem

import kotlin.Unit

internal class ListingDisplayAction(
    private val onDisplay: (Int) -> Unit,
    private val item: ListingItem,
) : () -> Unit {
    override fun invoke() {
        onDisplay(item.id.toInt())
    }
}

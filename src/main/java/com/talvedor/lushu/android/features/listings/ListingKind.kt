/*
 * Selects which detail endpoint ListingDetailViewModel calls and whether commerce configuration is
 * loaded.
 */
package com.talvedor.lushu.android.features.listings

enum class ListingKind {
    Activity,
    Benefit
}

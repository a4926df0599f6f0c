/*
 * Content type used when none is given: null for every item.
 */
package com.talvedor.lushu.android.features.listings

private val ListingItemDefaultContentType: (ListingItem) -> Any? = { null }

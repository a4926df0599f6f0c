/*
 * Pairs a received route's id with its display title.
 */
package com.talvedor.lushu.android.features.gifting

data class GiftArrival(val routeId: Int, val title: String)

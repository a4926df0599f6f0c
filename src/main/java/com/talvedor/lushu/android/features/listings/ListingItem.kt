/*
 * Carries one listing row's display fields; dates default to empty strings, and counts and
 * capacity default to null.
 */
package com.talvedor.lushu.android.features.listings

data class ListingItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val coverURL: String?,
    val priceText: String?,
    val startDate: String = "",
    val endDate: String = "",
    val applicantCount: Int? = null,
    val capacity: Int? = null
)

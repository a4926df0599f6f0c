/*
 * One page of account list results, with an optional total item count.
 */
package com.talvedor.lushu.android.features.profile

data class AccountPage<T>(
    val items: List<T>,
    val currentPage: Int,
    val totalPages: Int,
    val totalItems: Int? = null,
)

/*
 * Pairs a title with an optional hint; a null hint means there is none.
 */
package com.talvedor.lushu.android.features.profile

data class AppPayEmptyCopy(
    val title: String,
    val hint: String?,
)

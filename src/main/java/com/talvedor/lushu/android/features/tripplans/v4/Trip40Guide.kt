/*
 * Holds one day's guide entry: a title, text, an optional route and an accessibility flag.
 */
package com.talvedor.lushu.android.features.tripplans.v4

data class Trip40Guide(
    val day: Int,
    val title: String,
    val text: String,
    val route: String? = null,
    val accessible: Boolean = true
)

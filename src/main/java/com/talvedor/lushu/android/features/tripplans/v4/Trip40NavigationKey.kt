/*
 * Identifies a captured path. Equality compares all five fields, including the point lists.
 */
package com.talvedor.lushu.android.features.tripplans.v4

data class Trip40NavigationKey(
    val plan: String,
    val day: String,
    val position: Int,
    val capacity: Int,
    val points: List<List<Any?>>
)

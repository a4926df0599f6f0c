/*
 * Groups parsed tags under a code and name; maxSelections may be null.
 */
package com.talvedor.lushu.android.core.network

data class RouteTagGroup(
    val id: Int,
    val groupCode: String,
    val groupName: String,
    val selectionMode: String,
    val maxSelections: Int?,
    val tags: List<RouteTag>
)

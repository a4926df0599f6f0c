/*
 * Holds one tag's numeric id, code and display name.
 */
package com.talvedor.lushu.android.core.network

data class RouteTag(
    val id: Int,
    val tagCode: String,
    val tagName: String
)

/*
 * One share request: the content kind, its numeric id, its text and an optional image.
 */
package com.talvedor.lushu.android.features.share

data class ShareContent(
    val type: ShareContentType,
    val id: Long,
    val title: String,
    val summary: String,
    val imageUrl: String?,
)

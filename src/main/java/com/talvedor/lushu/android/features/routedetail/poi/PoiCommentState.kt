/*
 * Holds the comment form being edited; canSubmit needs non-blank text, no submit in progress, and
 * every image uploaded without error, with no images also allowed.
 */
package com.talvedor.lushu.android.features.routedetail.poi

data class PoiCommentState(
    val content: String = "",
    val images: List<PoiCommentImage> = emptyList(),
    val clientRequestId: String? = null,
    val submitting: Boolean = false,
    val submitted: Boolean = false,
    val message: String? = null,
) {
    val canSubmit: Boolean
        get() = content.isNotBlank() && !submitting &&
            images.all { !it.uploading && it.error == null && it.remotePath != null }
}

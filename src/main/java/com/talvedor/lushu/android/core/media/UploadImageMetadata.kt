/*
 * Holds the decoded MIME type, which may be null, and pixel dimensions.
 */
package com.talvedor.lushu.android.core.media

data class UploadImageMetadata(
    val mimeType: String?,
    val width: Int,
    val height: Int
)

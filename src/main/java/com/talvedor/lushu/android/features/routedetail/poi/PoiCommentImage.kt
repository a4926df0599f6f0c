/*
 * One picked image: local uri, server path after upload, upload flag, error.
 */
package com.talvedor.lushu.android.features.routedetail.poi

import android.net.Uri

data class PoiCommentImage(
    val id: String,
    val uri: Uri,
    val remotePath: String? = null,
    val uploading: Boolean = true,
    val error: String? = null,
)

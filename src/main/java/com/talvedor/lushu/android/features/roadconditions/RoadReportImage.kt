/*
 * Tracks one picked image; uploading starts true and remotePath starts null.
 */
package com.talvedor.lushu.android.features.roadconditions

import android.net.Uri

data class RoadReportImage(
    val uri: Uri,
    val remotePath: String? = null,
    val uploading: Boolean = true,
    val error: String? = null
)

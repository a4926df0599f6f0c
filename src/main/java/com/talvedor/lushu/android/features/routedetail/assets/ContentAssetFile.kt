/*
 * Describes a checked export file: its size, SHA-256 hex and type, plus image bounds or a PDF page
 * count as ContentAssetFileVerifier fills them.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import java.io.File

data class ContentAssetFile(
    val source: ContentAssetSource,
    val file: File,
    val mime: String,
    val extension: String,
    val bytes: Long,
    val sha256: String,
    val width: Int? = null,
    val height: Int? = null,
    val pages: Int? = null,
    val watermarked: Boolean = false,
)

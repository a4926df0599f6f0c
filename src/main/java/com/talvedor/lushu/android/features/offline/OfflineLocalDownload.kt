/*
 * Summary of a locally downloaded route: size, download time text, composition and partial flag.
 */
package com.talvedor.lushu.android.features.offline

data class OfflineLocalDownload(
    val totalBytes: Long,
    val downloadedAtText: String?,
    val composition: String,
    val partial: Boolean,
)

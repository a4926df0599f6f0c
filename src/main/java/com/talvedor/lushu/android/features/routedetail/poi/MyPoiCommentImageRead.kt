/*
 * Reads one comment image through access, passing an empty string when captured is null and
 * wrapping any thrown exception in a failed Result.
 */
package com.talvedor.lushu.android.features.routedetail.poi

internal suspend fun readMyPoiCommentImage(
    access: PoiOwnerImageAccess,
    path: String,
    captured: String?,
): Result<ByteArray> = runCatching { access.read(path, captured.orEmpty()) }

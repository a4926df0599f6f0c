/*
 * Decides whether the security config permits an export kind, and validates an original map's
 * metadata response. For a 200 response it returns the ETag digest, length and MIME type; any
 * other status or incomplete header set throws a ContentAssetExportFailure instead.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import com.talvedor.lushu.android.features.routedetail.access.ContentAssetSecurityConfig
import com.talvedor.lushu.android.features.routedetail.access.MapAssetDelivery
import okhttp3.Headers

internal fun ContentAssetSecurityConfig.allows(kind: ContentAssetExportKind): Boolean =
    verifiedSavePolicy && when (kind) {
        ContentAssetExportKind.ORIGINAL_MAP -> routeMapOriginalSaveEnabled && mapAssetDelivery != MapAssetDelivery.UNKNOWN
        ContentAssetExportKind.PDF -> pdfSaveEnabled
    }

internal fun originalAssetMetadata(status: Int, headers: Headers): Triple<String, Long, String> {
    if (status != 200) throw assetHttpFailure(status)
    val mime = headers["Content-Type"]?.substringBefore(';')?.trim()?.lowercase()
    val length = headers["Content-Length"]?.toLongOrNull()
    // The ETag is accepted only as a quoted 64-character lowercase hex digest.
    val etag = headers["ETag"]?.takeIf { it.matches(Regex("\"[a-f0-9]{64}\"")) }?.trim('"')
    // For example, a Content-Type of "image/PNG; charset=x" normalises to image/png and passes,
    // while a zero, missing or over-cap length fails.
    if (mime !in setOf("image/png", "image/jpeg", "image/webp") ||
        length == null || length !in 1..MAX_ASSET_EXPORT_BYTES || etag == null
    ) {
        throw ContentAssetExportFailure("未取得完整原图信息，请返回线路页刷新")
    }
    return Triple(etag, length, mime!!)
}

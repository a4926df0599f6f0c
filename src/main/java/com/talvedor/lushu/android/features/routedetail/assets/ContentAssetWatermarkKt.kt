/*
 * Trims the watermark text and throws an export failure when it is null, empty, longer than 160
 * characters or holds control characters.
 */
@file:JvmName("ContentAssetWatermarkKt")

package com.talvedor.lushu.android.features.routedetail.assets

internal fun exportWatermarkLabel(value: String?): String {
    val trimmed = value?.trim()
    return if (trimmed.isNullOrEmpty() || trimmed.length > 160 || trimmed.any { it.isISOControl() }) {
        throw ContentAssetExportFailure("暂时无法确认文件水印，请返回刷新")
    } else {
        trimmed
    }
}

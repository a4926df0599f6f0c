/*
 * Clears route-guide cache files on the IO dispatcher, then re-measures them and writes that size
 * into the caller's state even when clearing fails, and reports either failure or the bytes
 * released.
 */
package com.talvedor.lushu.android.features.profile

import android.content.Context

import androidx.compose.runtime.MutableState

import com.talvedor.lushu.android.core.config.StorageCache
import com.talvedor.lushu.android.ui.components.OperationFeedbackCenter
import com.talvedor.lushu.android.ui.components.OperationFeedbackType

import kotlin.ranges.coerceAtLeast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearRouteGuideCache(
    cacheBytes: MutableState<Long>,
    context: Context,
) {
    val before = cacheBytes.value
    val cleared = withContext(Dispatchers.IO) {
        StorageCache.clear(context.cacheDir, "route-guide-")
    }
    // Re-measure after clearing so the displayed size reflects what is left on disk.
    val after = withContext(Dispatchers.IO) {
        StorageCache.size(context.cacheDir, "route-guide-")
    }
    cacheBytes.value = after

    if (!cleared) {
        OperationFeedbackCenter.show("部分缓存未能清理，请重试", OperationFeedbackType.Error)
        return
    }

    // Clamped so that a cache that grew meanwhile, say 100 before and 150 after, reports 0 rather
    // than -50.
    val released = (before - cacheBytes.value).coerceAtLeast(0)
    OperationFeedbackCenter.show(
        "已清理 · 释放 ${StorageCache.formatSize(released)}",
        OperationFeedbackType.Success,
    )
}

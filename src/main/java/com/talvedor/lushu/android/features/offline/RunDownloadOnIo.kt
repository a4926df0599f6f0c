/*
 * Forwards one route download, with its manifest, file list, account and generation checks,
 * progress callback and injected fetch, move and persist functions, to
 * OfflinePackageDownloader.downloadOnIo, returning its result unchanged.
 */
package com.talvedor.lushu.android.features.offline

import android.content.Context
import com.talvedor.lushu.android.core.network.AppDownloadPackageFileDTO
import com.talvedor.lushu.android.core.network.AppDownloadPackageManifestDTO
import java.io.File
import okhttp3.ResponseBody

/**
 * Arguments are passed positionally in declared order, so any added or reordered parameter must
 * match downloadOnIo's signature, or values of the same type could swap without a compile error.
 */
internal suspend fun runDownloadOnIo(
    context: Context,
    routeId: Int,
    routeTitle: String,
    expectedGuideId: Int?,
    manifest: AppDownloadPackageManifestDTO,
    files: List<AppDownloadPackageFileDTO>,
    accountKey: String,
    accountSessionStillCurrent: () -> Boolean,
    expectedRouteGeneration: Long,
    onProgress: (fileBytes: Long, totalBytes: Long?) -> Unit,
    fetch: suspend (url: String) -> ResponseBody,
    moveDirectory: (src: File, dst: File) -> Boolean,
    persistRecord: (Context, OfflineDownloadedPackage) -> Boolean,
): OfflinePackageDownloadResult = OfflinePackageDownloader.downloadOnIo(
    context,
    routeId,
    routeTitle,
    expectedGuideId,
    manifest,
    files,
    accountKey,
    accountSessionStillCurrent,
    expectedRouteGeneration,
    onProgress,
    fetch,
    moveDirectory,
    persistRecord,
)

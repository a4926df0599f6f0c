/*
 * Turns offline-package manifest responses and download outcomes into download-page state, and
 * formats sizes, speeds, ETAs and intro text for that page. A manifest becomes selectable items
 * grouped by content kind, and its raw file list is kept beside them so the selected total can be
 * recomputed from categories. Download outcomes either record a message or, for entitlement and
 * login problems, empty the items and files and set a manifest issue. Size totals drop repeated
 * paths before summing.
 */
package com.talvedor.lushu.android.features.offline

import com.talvedor.lushu.android.core.network.AppDownloadPackageFileDTO
import com.talvedor.lushu.android.core.network.AppDownloadPackageManifestDTO
import java.util.Locale

/**
 * Only NoEntitlement and LoginExpired get their own issue; null and every other result map to
 * UNAVAILABLE.
 */
internal fun manifestIssueFor(
    failure: OfflinePackageDownloadResult?,
): OfflineManifestIssue = when (failure) {
    OfflinePackageDownloadResult.NoEntitlement -> OfflineManifestIssue.NO_ENTITLEMENT
    OfflinePackageDownloadResult.LoginExpired -> OfflineManifestIssue.LOGIN_EXPIRED
    else -> OfflineManifestIssue.UNAVAILABLE
}

internal fun OfflineDownloadPageState.afterDownloadOutcome(
    outcome: OfflinePackageDownloadResult,
): OfflineDownloadPageState = when (outcome) {
    is OfflinePackageDownloadResult.Failure ->
        copy(downloadIssue = outcome.message)
    // Items and files stay as they are; only the retry message is set.
    OfflinePackageDownloadResult.ManifestVersionChanged ->
        copy(downloadIssue = "内容已更新，请重试下载")
    // Items and files are both emptied, so selectedTotalBytes falls to 0, and downloadIssue is
    // reset; LoginExpired below does the same with its own issue.
    OfflinePackageDownloadResult.NoEntitlement ->
        copy(
            items = emptyList(),
            manifestFiles = emptyList(),
            manifestIssue = OfflineManifestIssue.NO_ENTITLEMENT,
            downloadIssue = null,
        )
    OfflinePackageDownloadResult.LoginExpired ->
        copy(
            items = emptyList(),
            manifestFiles = emptyList(),
            manifestIssue = OfflineManifestIssue.LOGIN_EXPIRED,
            downloadIssue = null,
        )
    is OfflinePackageDownloadResult.Success,
    OfflinePackageDownloadResult.AlreadyCurrent ->
        copy(downloadIssue = null)
}

internal fun OfflineDownloadPageState.afterManifestResponse(
    manifest: AppDownloadPackageManifestDTO?,
    failure: OfflinePackageDownloadResult?,
    sessionChanged: Boolean,
): OfflineDownloadPageState {
    // A session change discards even a non-null manifest, so items and files come out empty and
    // the issue is LOGIN_EXPIRED whatever the failure was.
    val normalizedManifest = manifest.takeUnless { sessionChanged }
    val items = normalizedManifest
        ?.files
        ?.let(::buildOfflinePackageItems)
        .orEmpty()
    return copy(
        isLoadingManifest = false,
        items = items,
        manifestFiles = normalizedManifest?.files.orEmpty(),
        manifestIssue = when {
            sessionChanged -> OfflineManifestIssue.LOGIN_EXPIRED
            normalizedManifest == null -> manifestIssueFor(failure)
            // Items can be empty while files are not, because buildOfflinePackageItems drops kinds
            // whose summed size is 0.
            items.isEmpty() -> OfflineManifestIssue.EMPTY
            else -> null
        },
    )
}

/**
 * verifying turns on once doneBytes reaches a positive total, e.g. 500 of 500; with a total of 0
 * it never turns on.
 */
internal fun offlineTransferProgress(
    doneBytes: Long,
    totalBytes: Long,
    bytesPerSecond: Long,
): OfflineDownloadProgress = OfflineDownloadProgress(
    false,
    doneBytes = doneBytes,
    totalBytes = totalBytes,
    bytesPerSecond = bytesPerSecond,
    verifying = totalBytes > 0L && doneBytes >= totalBytes,
)

/**
 * For example, 1536 gives "1.5KB/s".
 */
internal fun formatOfflineSpeed(bytesPerSecond: Long): String =
    "${formatOfflinePackageSize(bytesPerSecond)}/s"

internal fun formatOfflineEta(seconds: Long): String = when {
    // 0 or a negative count still prints "1秒".
    seconds < 60L -> "${seconds.coerceAtLeast(1L)}秒"
    // For example, 125 gives "2分5秒"; the branch below drops the seconds, so 3725 gives "1小时2分".
    seconds < 3_600L -> "${seconds / 60L}分${seconds % 60L}秒"
    else -> "${seconds / 3_600L}小时${(seconds % 3_600L) / 60L}分"
}

/** 已选中的内容项。 */
internal fun OfflineDownloadPageState.selectedItems(): List<OfflinePackageItem> =
    items.filter { it.selected }

/** 已选中内容的总大小（字节）。 */
internal fun OfflineDownloadPageState.selectedTotalBytes(): Long {
    val files = manifestFiles
    // Without manifest files, the per-item sizes are summed; otherwise the total is recomputed
    // from the files chosen for the selected categories, and a path returned more than once counts
    // once.
    return if (files.isEmpty()) {
        selectedItems().sumOf { it.sizeBytes }
    } else {
        val selected = categoriesToDownload()
        OfflinePackageLayout.selectForDownload(files, selected)
            .distinctBy { it.path }.sumOf { it.sizeBytes }
    }
}

/** 翻转某一内容项的勾选状态。 */
internal fun OfflineDownloadPageState.toggled(
    kind: OfflinePackageItemKind,
): OfflineDownloadPageState = copy(
    items = items.map { if (it.kind == kind) it.copy(selected = !it.selected) else it },
)

internal fun OfflinePackageItemKind.displayTitle(): String =
    when (this) {
        OfflinePackageItemKind.ROUTE_TILES -> "全线路示意图"
        OfflinePackageItemKind.GUIDE_TEXT -> "全程攻略"
        OfflinePackageItemKind.HD_MAP_IMAGES -> "高清线路图"
    }

internal fun OfflinePackageItemKind.displaySubtitle(): String =
    when (this) {
        OfflinePackageItemKind.ROUTE_TILES -> "线路示意图 · 可放大查看"
        OfflinePackageItemKind.GUIDE_TEXT -> "文字攻略与逐日玩法"
        OfflinePackageItemKind.HD_MAP_IMAGES -> "可放大的线路图 · 按天分图"
    }

/**
 * 按内容大类汇总清单文件（按路径去重）的大小，生成可选下载项，略去没有文件的大类。
 */
internal fun buildOfflinePackageItems(
    files: List<AppDownloadPackageFileDTO>,
): List<OfflinePackageItem> {
    val uniqueFiles = files.distinctBy { it.path }
    // A file whose category belongs to several kinds' category sets is counted in each of those
    // items.
    return OfflinePackageItemKind.entries.map { kind ->
        val categories = kind.categories()
        OfflinePackageItem(
            kind = kind,
            title = kind.displayTitle(),
            subtitle = kind.displaySubtitle(),
            sizeBytes = uniqueFiles.filter { it.category in categories }.sumOf { it.sizeBytes },
            selected = true,
        )
    }.filter { it.sizeBytes > 0L }
}

/** 把字节数格式化成下载页展示用的大小文案。 */
internal fun formatOfflinePackageSize(bytes: Long): String {
    val value = bytes.toDouble()
    return when {
        // Thresholds are powers of 1024, e.g. 15_728_640 gives "15MB"; values just under 10 can
        // round up, so 9.96 units prints "10".
        value >= 1_073_741_824.0 -> "${formatMagnitude(value / 1_073_741_824.0)}GB"
        value >= 1_048_576.0 -> "${formatMagnitude(value / 1_048_576.0)}MB"
        value >= 1024.0 -> "${formatMagnitude(value / 1024.0)}KB"
        else -> "${bytes}B"
    }
}

/** 量级数值：小于 10 保留 1 位小数（去掉尾随 0），否则取整。 */
private fun formatMagnitude(value: Double): String =
    if (value < 10.0) String.format(Locale.US, "%.1f", value).trimEnd('0').trimEnd('.')
    else Math.round(value).toString()

/**
 * 下载页顶部引导文案，列出当前可下载的内容。
 */
internal fun offlineDownloadIntro(
    availableKinds: List<OfflinePackageItemKind>,
): String {
    // Output follows enum order, not the order of availableKinds, and repeated kinds appear once.
    val kinds = OfflinePackageItemKind.entries.filter { it in availableKinds }
    val names = kinds.map { kind ->
        when (kind) {
            OfflinePackageItemKind.ROUTE_TILES -> "全线路示意图"
            OfflinePackageItemKind.GUIDE_TEXT -> "攻略"
            OfflinePackageItemKind.HD_MAP_IMAGES -> "高清线路图"
        }
    }
    // An empty list still yields a full sentence using the generic phrase.
    val joined = if (names.isEmpty()) "下好的内容都在手机里" else "${names.joinToString("、")}都在手机里"
    return "进山常没信号——出发前用 Wi-Fi 下好离线内容，$joined。"
}

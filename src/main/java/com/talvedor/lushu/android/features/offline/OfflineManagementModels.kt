/*
 * Turns a stored OfflineDownloadedPackage into an OfflineManagedRoute and supplies the status and
 * version-check texts for the offline pages. toManagedRoute works out which kinds are stored from
 * categoryStats and which were offered from offeredKinds, then sets composition, status and
 * completenessKnown from them. withOnlineVersion builds on that row and sets versionCheck, and
 * HAS_UPDATE when the versions differ. offlineRouteStatusText reads status, versionCheck and
 * completenessKnown, so its text depends on how these builders fill those fields.
 */
package com.talvedor.lushu.android.features.offline

import com.talvedor.lushu.android.core.network.DownloadPackageFileCategory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun offlineRouteStatusText(route: OfflineManagedRoute): String =
    when (route.status) {
        // A CURRENT version check takes precedence, so a row checked against the server shows the
        // latest-version text even when its completeness is unknown.
        OfflineRouteStatus.UP_TO_DATE -> when {
            route.versionCheck == OfflineVersionCheck.CURRENT -> "已是最新版本"
            route.completenessKnown -> "已下载全部内容"
            else -> "已下载"
        }
        OfflineRouteStatus.HAS_UPDATE -> "有更新"
        // A missing progressPercent shows as "0%".
        OfflineRouteStatus.DOWNLOADING -> "${route.progressPercent ?: 0}%"
        OfflineRouteStatus.PARTIAL -> "部分下载"
    }

/**
 * 用远端版本号标记管理页条目：版本一致 -> 已检查为最新；不一致 -> 有更新。
 */
fun OfflineDownloadedPackage.withOnlineVersion(remoteVersion: String): OfflineManagedRoute {
    val route = toManagedRoute()
    // Exact string comparison: any remote version string that differs from the stored one, in
    // either direction, marks the row HAS_UPDATE.
    if (remoteVersion == version) {
        return route.copy(versionCheck = OfflineVersionCheck.CURRENT)
    }
    return route.copy(
        status = OfflineRouteStatus.HAS_UPDATE,
        versionCheck = OfflineVersionCheck.UPDATE_AVAILABLE,
    )
}

private fun managementCompositionLabel(kind: OfflinePackageItemKind): String =
    when (kind) {
        OfflinePackageItemKind.ROUTE_TILES -> "示意图"
        OfflinePackageItemKind.GUIDE_TEXT -> "攻略"
        OfflinePackageItemKind.HD_MAP_IMAGES -> "高清图"
    }

/**
 * 这份包"实际存了哪些组成"（供「已下载哪些内容」推导）。按 categoryStats 推。
 */
fun OfflineDownloadedPackage.presentKinds(): Set<OfflinePackageItemKind> {
    // Category names that DownloadPackageFileCategory does not know make valueOf throw, and
    // runCatching turns that into null, so they are dropped instead of failing the whole package.
    val present = categoryStats
        .mapNotNull { runCatching { DownloadPackageFileCategory.valueOf(it.category) }.getOrNull() }
        .toSet()
    return buildSet {
        OfflinePackageItemKind.entries.forEach { kind ->
            if (present.isNotEmpty() && kind.categories().any { it in present }) add(kind)
        }
    }
}

/**
 * The pattern gives month and day only, with no year or time.
 */
fun formatOfflineDownloadedAt(epochMillis: Long): String =
    SimpleDateFormat("MM-dd", Locale.getDefault()).format(Date(epochMillis))

/**
 * 包记录的 offeredKinds 对应的组成；缺失或一项都认不出时为 null。
 */
fun OfflineDownloadedPackage.offeredKindSet(): Set<OfflinePackageItemKind>? {
    val kinds = offeredKinds ?: return null
    return kinds
        .mapNotNull { name -> OfflinePackageItemKind.entries.firstOrNull { it.name == name } }
        .toSet()
        .takeIf { it.isNotEmpty() }
}

fun OfflineDownloadedPackage.toManagedRoute(): OfflineManagedRoute {
    val present = presentKinds()
    // 有 offeredKinds 时按它判"已下载全部"；缺 offeredKinds 时只要有内容即视为完整。
    val offered = offeredKindSet()
    // Example: present {ROUTE_TILES, GUIDE_TEXT} with offered {ROUTE_TILES, GUIDE_TEXT,
    // HD_MAP_IMAGES} gives PARTIAL, but with offered null the same package is UP_TO_DATE.
    val fullCoverage = present.isNotEmpty() && (offered == null || present.containsAll(offered))
    // Labels follow enum order, not stats order, e.g. "示意图 + 攻略".
    val composition = OfflinePackageItemKind.entries
        .filter { it in present }
        .joinToString(" + ") { managementCompositionLabel(it) }
    return OfflineManagedRoute(
        routeId = routeId,
        title = routeTitle,
        composition = composition,
        downloadedBytes = totalBytes,
        totalBytes = totalBytes,
        downloadedAtText = formatOfflineDownloadedAt(downloadedAtEpochMillis),
        status = if (fullCoverage) OfflineRouteStatus.UP_TO_DATE else OfflineRouteStatus.PARTIAL,
        // 没有 offeredKinds 且组成不全时，"已下载全部"判断不成立。
        completenessKnown = offered != null || present.size == OfflinePackageItemKind.entries.size,
    )
}

/**
 * 版本检查结果 -> 详情页版本条文案。null = 不显示。
 */
fun offlineVersionCheckMessage(check: OfflineVersionCheck, online: Boolean = false): String? =
    when (check) {
        OfflineVersionCheck.CHECKING -> "正在检查更新…"
        OfflineVersionCheck.CURRENT -> "已检查，暂无更新"
        OfflineVersionCheck.UPDATE_AVAILABLE -> "发现新版本，重新下载后更新"
        // 未检查：在线时不显示，离线时提示联网后可检查。
        OfflineVersionCheck.UNCHECKED -> if (online) null else "联网后可检查是否有更新"
        OfflineVersionCheck.UNAVAILABLE -> "暂时无法检查更新，已下载的内容仍可使用"
        OfflineVersionCheck.NO_ENTITLEMENT -> "暂时无法检查更新（可能未解锁或已到期），已下载内容仍保留"
        OfflineVersionCheck.LOGIN_EXPIRED -> "重新登录后可检查更新"
        OfflineVersionCheck.ACCOUNT_MISMATCH -> "这份内容是另一个账号下载的，请切回原账号或重新下载"
    }

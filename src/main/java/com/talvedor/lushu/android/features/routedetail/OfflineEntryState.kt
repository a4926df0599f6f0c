package com.talvedor.lushu.android.features.routedetail

import com.talvedor.lushu.android.features.offline.OfflineDownloadedPackage
import com.talvedor.lushu.android.features.offline.formatOfflineDownloadedAt

/** What the route detail's offline row shows: whether this account holds a download, and since when. */
data class OfflineEntryState(val downloaded: Boolean, val downloadedAtText: String? = null)

internal fun offlineEntryState(downloadedPackage: OfflineDownloadedPackage?): OfflineEntryState =
    OfflineEntryState(downloadedPackage != null, downloadedPackage?.let { formatOfflineDownloadedAt(it.downloadedAtEpochMillis) })

/** The package of this route: matched by guide id, or by a verified native route id. */
internal fun downloadedPackageFor(route: RouteDetailData, packages: List<OfflineDownloadedPackage>): OfflineDownloadedPackage? =
    packages.firstOrNull { it.guideId == route.id || (route.hasVerifiedNativeRouteId && it.routeId == route.routeId) }

/** Only packages bound to the signed-in account count; with no account bound there are none. */
internal fun List<OfflineDownloadedPackage>.packagesForCurrentAccount(accountKey: String?): List<OfflineDownloadedPackage> =
    if (accountKey == null) emptyList() else filter { it.accountKey == accountKey }

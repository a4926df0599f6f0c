/*
 * Builds the download summary for the first package whose routeId matches. It returns null when no
 * package matches or when the read policy, given sign-in state, account key and time, does not
 * allow reading it.
 */
package com.talvedor.lushu.android.features.offline

fun offlineLocalDownloadFor(
    packages: List<OfflineDownloadedPackage>,
    routeId: Int,
    currentAccountKey: String?,
    signedIn: Boolean,
    nowMillis: Long,
): OfflineLocalDownload? {
    val pack = packages.firstOrNull { it.routeId == routeId } ?: return null
    if (
        OfflineReadPolicy.evaluate(
            pkg = pack,
            signedIn = signedIn,
            currentAccountKey = currentAccountKey,
            nowMillis = nowMillis,
        ) != OfflineReadDecision.Allowed
    ) {
        return null
    }
    // Byte count, time text and composition come from the managed-route view, and partial is true
    // only for PARTIAL status.
    val managed = pack.toManagedRoute()
    return OfflineLocalDownload(
        totalBytes = managed.downloadedBytes,
        downloadedAtText = managed.downloadedAtText,
        composition = managed.composition,
        partial = managed.status == OfflineRouteStatus.PARTIAL,
    )
}

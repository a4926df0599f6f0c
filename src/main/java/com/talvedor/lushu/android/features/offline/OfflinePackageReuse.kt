/*
 * Decides, on the IO dispatcher, whether an already downloaded offline package can be reused for a
 * manifest. The package is opened by guide id when one is given and by route id otherwise, and it
 * must match the route, the account key and the manifest version. Its reader must also hold every
 * file that OfflinePackageLayout plans. The package is then opened and matched a second time, and
 * sessionStillCurrent is polled between steps, so any mismatch or ended session yields false.
 */
package com.talvedor.lushu.android.features.offline

import android.content.Context
import com.talvedor.lushu.android.core.network.AppDownloadPackageFileDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object OfflinePackageReuse {
    suspend fun canReuse(
        context: Context,
        routeId: Int,
        expectedGuideId: Int? = null,
        manifestVersion: String,
        files: List<AppDownloadPackageFileDTO>,
        accountKey: String,
        signedIn: Boolean,
        sessionStillCurrent: () -> Boolean,
        nowMillis: () -> Long = System::currentTimeMillis,
    ): Boolean = withContext(Dispatchers.IO) {
        // A stale session stops the work before any disk access.
        if (!sessionStillCurrent()) return@withContext false
        val before =
            (
                if (expectedGuideId != null) {
                    OfflineRouteAccess.openForGuideId(context, expectedGuideId, nowMillis(), signedIn)
                } else {
                    OfflineRouteAccess.open(
                        context,
                        routeId,
                        nowMillis(),
                        signedIn,
                    )
                }
                ) as? OfflineOpenResult.Ready
                ?: return@withContext false
        // A lookup by guide id can resolve to a package of another route, so the route id is
        // compared explicitly.
        if (before.pkg.routeId != routeId) return@withContext false
        if (before.pkg.accountKey != accountKey ||
            before.pkg.version != manifestVersion ||
            before.reader.version != manifestVersion
        ) {
            return@withContext false
        }
        val plan = OfflinePackageLayout.plan(files)
        // Every planned file must be present in the reader, and the session callback is passed
        // through to that scan.
        if (!before.reader.hasCompleteSelection(plan, sessionStillCurrent)) return@withContext false
        if (!sessionStillCurrent()) return@withContext false
        // Reopening after the scan catches a package that was replaced or removed while its files
        // were being checked.
        val after =
            (
                if (expectedGuideId != null) {
                    OfflineRouteAccess.openForGuideId(context, expectedGuideId, nowMillis(), signedIn)
                } else {
                    OfflineRouteAccess.open(
                        context,
                        routeId,
                        nowMillis(),
                        signedIn,
                    )
                }
                ) as? OfflineOpenResult.Ready
                ?: return@withContext false
        // The session poll comes last, so a session that ended during the reopen still returns
        // false.
        after.pkg.routeId == routeId &&
            after.pkg.accountKey == accountKey &&
            after.pkg.version == manifestVersion &&
            after.reader.version == manifestVersion &&
            sessionStillCurrent()
    }
}

/*
 * Decides whether a downloaded offline route package may be opened, and turns the outcome into
 * results for callers. open holds OfflinePackageLifecycleLock while openLocked finds the package
 * record by route id, applies the read policy and entitlement check, and opens the package
 * directory. It then checks the reader's version and generation against the stored record.
 * entryForNativeRoute and openForGuideId both build on open: the first maps one route's outcome to
 * a guide entry, and the second scans every downloaded package for one that belongs to a guide.
 * The default arguments read the clock and whether a token is stored each time they are called.
 */
package com.talvedor.lushu.android.features.offline

import android.content.Context
import com.talvedor.lushu.android.core.auth.TokenStore
import java.io.IOException

internal object OfflineRouteAccess {
    fun entryForNativeRoute(
        context: Context,
        routeId: Int,
        nowMillis: Long = System.currentTimeMillis(),
        signedIn: Boolean = TokenStore.shared(context).readToken() != null,
    ): OfflineDownloadedRouteEntry {
        // On Ready, the route file is parsed again to confirm its guide. For example, a file with
        // guideId 7 and a matching routeId gives Guide(7) when the record's guideId is null or 7,
        // and Unavailable when the record says 9.
        return when (val result = open(context, routeId, nowMillis, signedIn)) {
            is OfflineOpenResult.Ready -> {
                val text = (result.reader.textResult(OfflineFileRole.ROUTE) as? OfflineTextReadResult.Ready)?.text
                val route = text?.let { OfflineRouteJsonParser.parse(it)?.native }
                // A guide id counts only if it is positive and the file's routeId equals the
                // requested one.
                val guideId = route?.guideId?.takeIf { it > 0 && route.routeId == routeId }
                if (guideId != null && (result.pkg.guideId == null || guideId == result.pkg.guideId)) OfflineDownloadedRouteEntry.Guide(guideId) else OfflineDownloadedRouteEntry.Unavailable
            }

            is OfflineOpenResult.Denied -> {
                // An expired package can still lead to its guide, using only the stored record and
                // reading no package files.
                if (result.reason == OfflineDenyReason.EXPIRED) {
                    val package_ = OfflineDownloadedPackageStore.list(context)
                        .firstOrNull { it.routeId == routeId }
                    val guideId = package_?.guideId?.takeIf { it > 0 }
                    if (guideId != null) {
                        OfflineDownloadedRouteEntry.Guide(guideId)
                    } else {
                        // If there is no guide, the entry carries expiry text built from the
                        // access end, which may be null.
                        OfflineDownloadedRouteEntry.ExpiredWithoutGuide(
                            offlineExpiryDateText(package_?.access?.endAt),
                        )
                    }
                } else {
                    OfflineDownloadedRouteEntry.Unavailable
                }
            }

            // Any other non-Ready outcome gives Unavailable.
            OfflineOpenResult.NotDownloaded,
            OfflineOpenResult.Unreadable,
            -> OfflineDownloadedRouteEntry.Unavailable
        }
    }

    fun openForGuideId(
        context: Context,
        guideId: Int,
        nowMillis: Long = System.currentTimeMillis(),
        signedIn: Boolean = TokenStore.shared(context).readToken() != null,
        readSession: OfflineTileReadSession? = null,
    ): OfflineOpenResult {
        // A non-positive guide id returns NotDownloaded without reading the store.
        if (guideId <= 0) return OfflineOpenResult.NotDownloaded
        val candidates = OfflineDownloadedPackageStore.list(context).mapNotNull { package_ ->
            val featureGuide = package_.guideId
            // A record tied to a different guide is skipped. A record with a null guideId is
            // opened, and its route file decides.
            if (featureGuide != null && featureGuide != guideId) {
                return@mapNotNull null
            }
            val result = open(context, package_.routeId, nowMillis, signedIn, readSession)
            // Denied and Unreadable outcomes are kept only when the record itself names this
            // guide. Otherwise they are dropped.
            when (result) {
                is OfflineOpenResult.Ready -> {
                    val routeText = result.reader.textResult(OfflineFileRole.ROUTE)
                        .let { (it as? OfflineTextReadResult.Ready)?.text }
                    val route = routeText?.let {
                        // The session's decoder is used when a session is given. Otherwise the
                        // plain parser is used.
                        if (readSession != null) readSession.decodeRoute(it) else OfflineRouteJsonParser.parse(it)
                    }?.native
                    // A route file that disagrees with the package's recorded identity counts as unreadable.
                    if (route == null || route.routeId != result.pkg.routeId ||
                        (result.pkg.guideId != null && route.guideId != result.pkg.guideId)
                    ) {
                        // An identity mismatch becomes Unreadable only for a package whose record
                        // claims this guide. For other packages it is ignored.
                        return@mapNotNull if (featureGuide == guideId) OfflineOpenResult.Unreadable else null
                    }
                    // A Ready result survives only if the route file names the requested guide.
                    result.takeIf { route.guideId == guideId }
                }

                is OfflineOpenResult.Denied,
                OfflineOpenResult.Unreadable,
                -> if (featureGuide == guideId) result else null

                OfflineOpenResult.NotDownloaded -> null
            }
        }
        // Exactly one candidate is returned as is. Two or more candidates, for example two
        // packages both resolving to guide 5, give Unreadable rather than a choice between them.
        return when (candidates.size) {
            0 -> OfflineOpenResult.NotDownloaded
            1 -> candidates.single()
            else -> OfflineOpenResult.Unreadable
        }
    }

    fun open(
        context: Context,
        routeId: Int,
        nowMillis: Long = System.currentTimeMillis(),
        signedIn: Boolean = TokenStore.shared(context).readToken() != null,
        readSession: OfflineTileReadSession? = null,
    ): OfflineOpenResult = OfflinePackageLifecycleLock.withLock {
        // The record lookup, the policy checks and the reader open all run inside one lock
        // acquisition.
        openLocked(context, routeId, nowMillis, signedIn, readSession)
    }

    private fun openLocked(
        context: Context,
        routeId: Int,
        nowMillis: Long,
        signedIn: Boolean,
        readSession: OfflineTileReadSession?,
    ): OfflineOpenResult {
        val package_ = OfflineDownloadedPackageStore.list(context)
            .firstOrNull { it.routeId == routeId }
            ?: return OfflineOpenResult.NotDownloaded
        // The policy runs first, so its denial reason takes precedence over NOT_ENTITLED.
        val decision = OfflineReadPolicy.evaluate(
            pkg = package_,
            signedIn = signedIn,
            currentAccountKey = OfflineAccountBinding.current(context),
            nowMillis = nowMillis,
        )
        if (decision is OfflineReadDecision.Denied) {
            return OfflineOpenResult.Denied(decision.reason)
        }
        if (OfflineEntitlementRestriction.isBlocked(context, package_)) {
            return OfflineOpenResult.Denied(OfflineDenyReason.NOT_ENTITLED)
        }
        // A package with no resolvable directory is Unreadable, not NotDownloaded.
        val directory = offlinePackageDir(context, package_)
            ?: return OfflineOpenResult.Unreadable
        val opened = OfflinePackageReader.open(directory, routeId, readSession = readSession)
        return when (opened) {
            is OfflineReaderOpenResult.Ready -> {
                // IOException or SecurityException while fetching the route file becomes null,
                // which leads to Unreadable below instead of propagating.
                val route = try {
                    opened.reader.file(OfflineFileRole.ROUTE)
                } catch (_: IOException) {
                    null
                } catch (_: SecurityException) {
                    null
                }
                // The reader is rejected if the record version is blank, the versions differ, the
                // route file is missing, or the record has a generatedAt value that differs from
                // the reader's. A null generatedAt in the record skips that last check.
                if (
                    package_.version.isBlank() ||
                    opened.reader.version != package_.version ||
                    route == null ||
                    (package_.generatedAt != null && opened.reader.generatedAt != package_.generatedAt)
                ) {
                    OfflineOpenResult.Unreadable
                } else {
                    OfflineOpenResult.Ready(
                        pkg = package_,
                        reader = opened.reader,
                    )
                }
            }

            // Every reader open failure collapses to Unreadable.
            OfflineReaderOpenResult.ReadFailed,
            OfflineReaderOpenResult.MissingIndex,
            OfflineReaderOpenResult.InvalidIndex,
            -> OfflineOpenResult.Unreadable
        }
    }
}

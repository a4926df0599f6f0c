/*
 * Renews the access data of a downloaded route package from freshly fetched route details. capture
 * picks the candidate under the lifecycle lock, and renewedPackage computes an updated copy or
 * null. refresh then re-checks under the lock that the session, the account and the stored package
 * are unchanged. Only after that does it persist, coordinating OfflineEntitlementRestriction
 * prepare and finish around the write.
 */
package com.talvedor.lushu.android.features.offline

import android.content.Context
import com.talvedor.lushu.android.core.network.NativeRouteAccessState
import com.talvedor.lushu.android.core.network.NativeRouteDetail

internal object OfflineEntitlementRenewal {
  /**
   * Returns null when no account is bound or when zero or several packages match, so an ambiguous
   * guide is never renewed.
   */
  fun capture(context: Context, guideId: Int): OfflineRenewalCandidate? =
    OfflinePackageLifecycleLock.withLock {
      val accountKey = OfflineAccountBinding.current(context) ?: return@withLock null
      val packages = OfflineDownloadedPackageStore.list(context).filter {
        it.guideId == guideId && it.accountKey == accountKey && !it.isLegacyFormat
      }
      packages.singleOrNull()?.let { OfflineRenewalCandidate(accountKey, it) }
    }

  /**
   * Uses the expiry-contract path whenever the new detail has an expiry. Otherwise only a package
   * with no stored expiry can renew, and only by extending the end time of the same paid route
   * entitlement.
   */
  internal fun renewedPackage(
    pkg: OfflineDownloadedPackage,
    native: NativeRouteDetail,
    nowMillis: Long,
  ): OfflineDownloadedPackage? {
    val current = pkg.access ?: return null
    val latest = native.access
    if (latest.expiry != null) return updatedV2Package(pkg, native, nowMillis)
    if (current.expiry != null) return null
    val previousExpiryMillis = current.endAt?.let(OfflineReadPolicy::parseEndAt)
    val nextExpiryMillis = latest.endAt?.let(OfflineReadPolicy::parseEndAt)

    if (
      pkg.isLegacyFormat ||
      pkg.version.isBlank() ||
      nowMillis <= 0L ||
      pkg.routeId != native.routeId ||
      pkg.guideId != native.guideId ||
      native.guideId <= 0 ||
      !current.entitled ||
      current.free ||
      current.accessState != "ROUTE_ENTITLEMENT" ||
      !latest.entitled ||
      native.free ||
      latest.accessState != NativeRouteAccessState.ROUTE_ENTITLEMENT ||
      current.entitlementType != latest.entitlementType ||
      previousExpiryMillis == null ||
      nextExpiryMillis == null
    ) return null
    // A start time that cannot be parsed or lies in the future blocks renewal.
    latest.startAt?.takeIf { it.isNotBlank() }?.let {
      val startMillis = OfflineReadPolicy.parseEndAt(it) ?: return null
      if (nowMillis < startMillis) return null
    }
    // The new end must be strictly later than the stored one and not yet passed. For example, with
    // a stored end of 1000 and a new end of 2000, now 1500 renews, but now 2500 does not.
    if (
      nextExpiryMillis <= previousExpiryMillis ||
      nowMillis > nextExpiryMillis
    ) return null
    // Only the window times change here; the entitlement fields keep their stored values.
    return pkg.copy(
      access = current.copy(
        startAt = latest.startAt,
        endAt = latest.endAt,
      ),
      accessRefreshedAtEpochMillis = nowMillis,
    )
  }

  private fun updatedV2Package(
    pkg: OfflineDownloadedPackage,
    detail: NativeRouteDetail,
    nowMillis: Long,
  ): OfflineDownloadedPackage? {
    val current = pkg.access ?: return null
    val latest = detail.access
    val expiry = latest.expiry ?: return null
    if (
      pkg.isLegacyFormat ||
      pkg.version.isBlank() ||
      nowMillis <= 0L ||
      pkg.routeId != detail.routeId ||
      pkg.guideId != detail.guideId ||
      detail.guideId <= 0 ||
      !expiry.validFor(latest.entitled, latest.accessState.name, latest.entitlementType) ||
      detail.free != (latest.accessState == NativeRouteAccessState.FREE)
    ) return null

    // Kind NONE skips the limit checks below.
    if (expiry.kind == "PERMANENT") return null
    if (expiry.kind != "NONE") {
      if (!current.entitled) return null
      latest.startAt?.takeIf { it.isNotBlank() }?.let {
        val startMillis = OfflineReadPolicy.parseEndAt(it) ?: return null
        if (startMillis > nowMillis) return null
      }
      // A limit that stays the same or shrinks passes without the checks below, so a shortened
      // window can be stored.
      val currentLimit = exclusiveLimit(current) ?: return null
      val nextLimit = expiry.deadlineMillis() ?: return null
      // Extending the limit is only accepted for an unchanged, still valid entitlement.
      if (
        nextLimit > currentLimit && (
          nowMillis >= nextLimit ||
            current.free ||
            current.accessState != latest.accessState.name ||
            current.entitlementType != latest.entitlementType
          )
      ) return null
    }
    val access = OfflineAccessSnapshot(
      entitled = latest.entitled,
      accessState = latest.accessState.name,
      entitlementType = latest.entitlementType,
      startAt = latest.startAt,
      endAt = latest.endAt,
      free = detail.free,
      expiry = expiry,
    )
    // Returning the same instance keeps the old refresh time, and refresh then treats it as no
    // change unless a restriction is active.
    if (access == current) return pkg
    return pkg.copy(
      access = access,
      accessRefreshedAtEpochMillis = nowMillis,
    )
  }

  // Exclusive upper bound of the access window; null when it cannot be determined.
  private fun exclusiveLimit(access: OfflineAccessSnapshot): Long? {
    // The smallest value makes a non-entitled window compare below every other limit.
    if (!access.entitled) return Long.MIN_VALUE
    val contract = access.expiry
    val endAt = access.endAt
    return if (contract != null) {
      if (!contract.validFor(access.entitled, access.accessState, access.entitlementType)) {
        return null
      }
      if (contract.kind == "PERMANENT") Long.MAX_VALUE else contract.deadlineMillis()
    } else if (access.free || endAt.isNullOrBlank()) {
      Long.MAX_VALUE
    } else {
      // A plain end time is inclusive, so 1 is added: an end of 5000 gives a limit of 5001. An end
      // at Long.MAX_VALUE gives null, which avoids overflow.
      OfflineReadPolicy.parseEndAt(endAt)
        ?.takeIf { it < Long.MAX_VALUE }
        ?.plus(1)
    }
  }

  fun refresh(
    context: Context,
    candidate: OfflineRenewalCandidate?,
    detail: NativeRouteDetail?,
    nowMillis: Long = System.currentTimeMillis(),
    sessionStillCurrent: () -> Boolean,
    persist: (Context, OfflineDownloadedPackage) -> Boolean = OfflineDownloadedPackageStore::saveCommitted,
  ): OfflineRenewalResult {
    if (candidate == null || detail == null) return OfflineRenewalResult.NotApplicable
    // The renewal is computed outside the lock, and the checks inside confirm that it still
    // matches what is stored.
    val renewed = renewedPackage(candidate.pkg, detail, nowMillis) ?: return OfflineRenewalResult.NotApplicable
    return OfflinePackageLifecycleLock.withLock {
      if (
        !sessionStillCurrent() ||
        OfflineAccountBinding.current(context) != candidate.accountKey ||
        candidate.pkg.accountKey != candidate.accountKey
      ) {
        return@withLock OfflineRenewalResult.Stale
      }
      // Exactly one stored package must have this route id and equal the captured one; anything
      // else means it changed since capture.
      val exclusiveMatches = OfflineDownloadedPackageStore.list(context)
        .filter { it.routeId == candidate.pkg.routeId }
      val current = exclusiveMatches.singleOrNull()
      if (current != candidate.pkg) return@withLock OfflineRenewalResult.Stale
      if (
        detail.access.expiry == null &&
        OfflineEntitlementRestriction.isBlocked(context, candidate.pkg)
      ) return@withLock OfflineRenewalResult.NotApplicable
      // An unchanged package goes on only when a restriction is active, so the write and finish
      // still run.
      if (
        renewed == candidate.pkg &&
        !OfflineEntitlementRestriction.isBlocked(context, candidate.pkg)
      ) return@withLock OfflineRenewalResult.NotApplicable
      val previousLimit = candidate.pkg.access?.let { exclusiveLimit(it) }
      val renewedAccess = renewed.access
      val renewedLimit = renewedAccess?.let { exclusiveLimit(it) }
      // When the new contract revokes access or lowers the limit and prepare returns false, the
      // write and finish run without the fallback save below.
      if (
        renewedAccess?.expiry != null &&
        (!renewedAccess.entitled || renewedLimit != null && (previousLimit == null || renewedLimit < previousLimit)) &&
        !OfflineEntitlementRestriction.prepare(context, candidate.pkg)
      ) {
        return@withLock if (
          persist(context, renewed) && OfflineEntitlementRestriction.finish(context, renewed)
        ) {
          OfflineRenewalResult.Refreshed
        } else {
          OfflineRenewalResult.PersistenceFailed
        }
      }
      when {
        persist(context, renewed) ->
          if (OfflineEntitlementRestriction.finish(context, renewed)) {
            OfflineRenewalResult.Refreshed
          } else {
            OfflineRenewalResult.PersistenceFailed
          }
        else -> {
          // After a failed commit, the captured package is written back asynchronously.
          OfflineDownloadedPackageStore.save(context, candidate.pkg)
          OfflineRenewalResult.PersistenceFailed
        }
      }
    }
  }
}

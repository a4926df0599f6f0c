/*
 * Runs the offline entitlement renewal for an online aggregate's native detail on the calling
 * thread, because the function does not suspend.
 */
package com.talvedor.lushu.android.features.routedetail

import com.talvedor.lushu.android.features.offline.OfflineEntitlementRenewal
import com.talvedor.lushu.android.features.offline.OfflineRenewalCandidate
import com.talvedor.lushu.android.features.offline.OfflineRenewalResult

/**
 * The sessionStillCurrent callback lets the refresh check whether the generation and token
 * snapshot still match.
 */
internal fun RouteDetailViewModel.refreshRenewal(
    renewalCandidate: OfflineRenewalCandidate?,
    aggregate: RouteDetailViewModel.OnlineAggregate,
    generation: Long,
    tokenSnapshot: String?,
): OfflineRenewalResult? =
    OfflineEntitlementRenewal.refresh(
        context = getApplication(),
        candidate = renewalCandidate,
        detail = aggregate.native,
        sessionStillCurrent = { requestIsCurrent(generation, tokenSnapshot) },
    )

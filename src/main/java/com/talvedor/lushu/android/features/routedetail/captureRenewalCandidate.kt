/*
 * Captures, from the application context, the offline renewal candidate for a guide so a later
 * entitlement refresh can use it; the result may be null.
 */
package com.talvedor.lushu.android.features.routedetail

import com.talvedor.lushu.android.features.offline.OfflineEntitlementRenewal
import com.talvedor.lushu.android.features.offline.OfflineRenewalCandidate

internal fun RouteDetailViewModel.captureRenewalCandidate(guideId: Int): OfflineRenewalCandidate? =
    OfflineEntitlementRenewal.capture(getApplication(), guideId)

/*
 * Decides whether day metrics may be requested, returning a JourneyDayMetricsSelection or null,
 * and which native read failures may be retried.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import com.talvedor.lushu.android.core.network.NativeReadFailure

/** Selects day metrics only for signed-in full access on a non-preview main journey with positive ids. */
internal object JourneyDayMetricsAccessPolicy {
    fun resolve(
        routeId: Int,
        journeyId: String,
        dayIndex: Int,
        journeyType: Int,
        isSignedIn: Boolean,
        hasFullAccess: Boolean,
        firstDayFullPreview: Boolean,
    ): JourneyDayMetricsSelection? {
        if (!isSignedIn || !hasFullAccess || firstDayFullPreview || journeyType != 1) return null
        if (routeId <= 0 || dayIndex <= 0) return null
        // A journeyId of "0", "-3" or "abc" yields null.
        val numericJourneyId = journeyId.toIntOrNull()?.takeIf { it > 0 } ?: return null
        return JourneyDayMetricsSelection(routeId, numericJourneyId, dayIndex)
    }

    /**
     * A null retryable flag counts as not retryable.
     */
    fun isRetryable(failure: NativeReadFailure): Boolean =
        failure.code == 22602 && failure.retryable == true
}

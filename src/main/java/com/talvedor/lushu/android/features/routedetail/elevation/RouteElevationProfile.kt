/*
 * Models a route's elevation profile as one of three states, each fixing its own status constant,
 * so callers can branch on either status or the subtype. Only Available carries summary, points
 * and labels, and it requires version and generatedAt; Processing leaves every field nullable,
 * while Unavailable requires a reasonCode.
 */
package com.talvedor.lushu.android.features.routedetail.elevation

sealed interface RouteElevationProfile {
    /**
     * No subtype takes status as a constructor argument, so it cannot disagree with the subtype.
     */
    val status: RouteElevationStatus
    val version: String?
    val generatedAt: String?
    val reasonCode: String?

    data class Available(
        override val version: String,
        override val generatedAt: String,
        val summary: RouteElevationSummary,
        val points: List<RouteElevationPoint>,
        val labels: List<RouteElevationLabel> = emptyList(),
        val labelsVersion: String? = null,
    ) : RouteElevationProfile {
        override val status: RouteElevationStatus = RouteElevationStatus.AVAILABLE
        // Available always has a null reason code, because it is fixed here rather than passed to
        // the constructor.
        override val reasonCode: String? = null
    }

    data class Processing(
        override val version: String? = null,
        override val generatedAt: String? = null,
        override val reasonCode: String? = null,
    ) : RouteElevationProfile {
        override val status: RouteElevationStatus = RouteElevationStatus.PROCESSING
    }

    data class Unavailable(
        override val reasonCode: String,
        override val version: String? = null,
        override val generatedAt: String? = null,
    ) : RouteElevationProfile {
        override val status: RouteElevationStatus = RouteElevationStatus.UNAVAILABLE
    }
}

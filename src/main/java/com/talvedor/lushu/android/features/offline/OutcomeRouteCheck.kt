package com.talvedor.lushu.android.features.offline

// Reference to the route-still-wanted check, bound to one route and its generation.
internal class OutcomeRouteCheck(
    private val routeId: Int,
    private val routeGeneration: Long,
) : () -> Unit {
    /**
     * Runs the check for the routeId and generation captured at construction.
     */
    override fun invoke() = OfflinePackageDownloader.ensureRouteStillWanted(routeId, routeGeneration)
}
